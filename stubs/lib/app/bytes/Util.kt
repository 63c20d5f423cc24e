// Stand-ins for okio's internal checkOffsetAndCount and arrayRangeEquals (okio 3.9.0, -Util.kt).
package app.bytes

import java.util.Arrays

internal fun Int.checkOffsetAndCount(offset: Long, byteCount: Long) {
    if (offset or byteCount < 0 || offset > this || this - offset < byteCount) {
        throw ArrayIndexOutOfBoundsException("size=$this offset=$offset byteCount=$byteCount")
    }
}

/**
 * A negative byteCount throws here, where okio's loop returns true.
 */
internal fun ByteArray.rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean =
    Arrays.equals(this, offset, offset + byteCount, other, otherOffset, otherOffset + byteCount)
