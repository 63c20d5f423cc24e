// Stand-in for okio.ByteString (okio 3.9.0), whose constructor and data are internal: the members
// app.bytes.SegmentedByteString extends and calls, backed by the public okio.ByteString.
package app.bytes

import java.security.MessageDigest
import okio.ByteString.Companion.toByteString

open class ByteString(@JvmField val data: ByteArray) {
    open val size: Int get() = data.size

    open fun utf8(): String = data.toByteString().utf8()

    open fun base64(): String = data.toByteString().base64()

    open fun toByteArray(): ByteArray = data.copyOf()

    open fun getByte(pos: Int): Byte = data[pos]

    open fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean =
        data.toByteString().rangeEquals(offset, other, otherOffset, byteCount)

    /** Appends the first byteCount bytes to buffer as one shared segment. */
    open fun write(byteCount: Int, buffer: Buffer) {
        val segment = Segment(data, 0, byteCount, shared = true, owner = false)
        val head = buffer.head
        if (head == null) {
            segment.prev = segment
            segment.next = segment
            buffer.head = segment
        } else {
            head.prev!!.push(segment)
        }
        buffer.size += byteCount.toLong()
    }

    open fun digest(algorithm: String): ByteString = ByteString(MessageDigest.getInstance(algorithm).digest(data))

    open fun toAsciiLowercase(): ByteString = ByteString(data.toByteString().toAsciiLowercase().toByteArray())

    override fun toString(): String = data.toByteString().toString()

    companion object {
        @JvmField
        val EMPTY = ByteString(ByteArray(0))
    }
}
