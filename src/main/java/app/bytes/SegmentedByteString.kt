/*
 * Presents bytes spread across several arrays as one ByteString without joining them. Positions
 * map to a segment through SegmentBinarySearch and the directory. Comparison, hashing, digest and
 * writing walk the segments in place. Text, Base64 and lowercasing first flatten them with
 * copyBytes.
 */
package app.bytes

import java.security.MessageDigest

// directory holds each segment's cumulative end offset, followed by each segment's start position in its array.
internal class SegmentedByteString(
    @Transient val segments: Array<ByteArray>,
    @Transient val directory: IntArray,
) : ByteString(EMPTY.data) {

    /**
     * The last cumulative end offset is the total length.
     */
    override val size: Int get() = directory[segments.size - 1]

    override fun utf8(): String = ByteString(copyBytes()).utf8()

    override fun base64(): String = ByteString(copyBytes()).base64()

    override fun toByteArray(): ByteArray = copyBytes()

    /**
     * Zero means not yet computed, so a content hash of zero is recomputed on every call.
     */
    private var cachedHash: Int = 0

    override fun equals(other: Any?) = when {
        other === this -> true
        other is ByteString && other.size == size && startsWith(other, size) -> true
        else -> false
    }

    override fun hashCode(): Int {
        var y = cachedHash
        if (y != 0) return y
        y = 1
        var start = 0
        val segs = segments
        for (s in segs.indices) {
            val end = directory[segs.size + s]
            val limit = directory[s]
            val segment = segs[s]
            // Hashes each segment's slice from its start index for (limit − start) bytes, giving
            // the same result as hashing the flattened bytes.
            var i = end
            val len = end + (limit - start)
            while (i < len) {
                y = 31 * y + segment[i]
                i += 1
            }
            start = limit
        }
        cachedHash = y
        return y
    }

    override fun toString(): String = ByteString(copyBytes()).toString()

    override fun getByte(pos: Int): Byte {
        segments.size.minus(1).let { directory[it] }.checkOffsetAndCount(pos.toLong(), 1L)
        val index = SegmentBinarySearch.segmentIndex(this, pos)
        // With directory [3, 8, 10, 0], index 1 gives offset 3 and start 0, so pos 5 reads
        // segments[1][2]; index 0 with pos 2 reads segments[0][12].
        val offset = if (index == 0) 0 else directory[index - 1]
        val s = directory[segments.size + index]
        return segments[index][pos - offset + s]
    }

    override fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean {
        if (!(offset >= 0 && offset <= size - byteCount &&
                otherOffset >= 0 && otherOffset <= other.size - byteCount)) return false
        val endOffset = offset + byteCount
        var start = SegmentBinarySearch.segmentIndex(this, offset)
        var pos = offset
        var bpos = otherOffset
        while (pos < endOffset) {
            val segOffset = if (start == 0) 0 else directory[start - 1]
            val segSize = directory[start] - segOffset
            val s = directory[segments.size + start]
            // readTo is the array index where this segment's part of the range ends. With
            // directory [3, 8, 10, 0], offset 1 and byteCount 4, segment 0 compares 2 bytes from
            // index 11, then segment 1 compares 2 bytes from index 0.
            val readTo = minOf(endOffset, segOffset + segSize) - segOffset + s
            if (!segments[start].rangeEquals(s + pos - segOffset, other, bpos, readTo - (s + pos - segOffset))) return false
            bpos += readTo - (s + pos - segOffset)
            pos += readTo - (s + pos - segOffset)
            start++
        }
        return true
    }

    /**
     * equals calls this with byteCount equal to size, after checking that both sizes match.
     */
    fun startsWith(other: ByteString, byteCount: Int): Boolean =
        size - byteCount >= 0 && rangeEquals(0, other, 0, byteCount)

    fun rangeEquals(offset: Int, other: ByteString, otherOffset: Int, byteCount: Int): Boolean {
        if (offset >= 0 && offset <= size - byteCount) {
            val endOffset = offset + byteCount
            var start = SegmentBinarySearch.segmentIndex(this, offset)
            var pos = offset
            var bpos = otherOffset
            while (pos < endOffset) {
                val segOffset = if (start == 0) 0 else directory[start - 1]
                val segSize = directory[start] - segOffset
                val s = directory[segments.size + start]
                val readTo = minOf(endOffset, segOffset + segSize) - segOffset + s
                // Each chunk is checked by the other ByteString's own array-based rangeEquals, so
                // the other side may itself be segmented.
                if (!other.rangeEquals(bpos, segments[start], s + pos - segOffset, readTo - (s + pos - segOffset))) return false
                bpos += readTo - (s + pos - segOffset)
                pos += readTo - (s + pos - segOffset)
                start++
            }
            return true
        }
        return false
    }

    /**
     * Joins each segment's slice, in order, into one new array of size bytes.
     */
    fun copyBytes(): ByteArray {
        val result = ByteArray(size)
        val segs = segments
        var start = 0
        var targetPos = 0
        for (s in segs.indices) {
            val end = directory[segs.size + s]
            val limit = directory[s]
            segs[s].copyInto(result, targetPos, end, end + (limit - start))
            targetPos += limit - start
            start = limit
        }
        return result
    }

    /**
     * Appends byteCount bytes to the buffer as Segments built over segments[start] with shared
     * true and owner false.
     */
    override fun write(byteCount: Int, buffer: Buffer) {
        var start = SegmentBinarySearch.segmentIndex(this, 0)
        var s = 0
        while (s < byteCount) {
            val segOffset = if (start == 0) 0 else directory[start - 1]
            val segSize = directory[start] - segOffset
            val off = directory[segments.size + start]
            val readTo = minOf(byteCount, segOffset + segSize) - segOffset + s
            val segment = Segment(
                data = segments[start],
                pos = s - segOffset + off,
                limit = s - segOffset + off + (readTo - s),
                shared = true,
                owner = false,
            )
            // An empty buffer gets a one-element circular list; otherwise the segment is pushed at
            // head.prev, the tail.
            if (buffer.head == null) {
                segment.prev = segment
                segment.next = segment.prev!!
                buffer.head = segment
            } else {
                buffer.head!!.prev!!.push(segment)
            }
            // s counts bytes written and equals segOffset each round. With directory [3, 8, 10, 0]
            // and byteCount 5, the segments cover array ranges 10..13 and 0..2.
            s += readTo - s
            start++
        }
        buffer.size += byteCount.toLong()
    }

    /**
     * Feeds each slice into the digest in order, giving the same result as digesting the flattened
     * bytes.
     */
    override fun digest(algorithm: String): ByteString {
        val messageDigest = MessageDigest.getInstance(algorithm)
        var offset = 0
        val segs = segments
        for (i in segs.indices) {
            val end = directory[segs.size + i]
            val limit = directory[i]
            messageDigest.update(segs[i], end, limit - offset)
            offset = limit
        }
        return ByteString(messageDigest.digest())
    }

    override fun toAsciiLowercase(): ByteString = ByteString(copyBytes()).toAsciiLowercase()
}
