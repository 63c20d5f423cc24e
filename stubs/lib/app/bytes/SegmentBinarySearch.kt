// Stand-in for okio's internal SegmentedByteString.segment(pos) (okio 3.9.0): the index of the
// segment holding byte pos, found in the directory's cumulative end offsets.
package app.bytes

import java.util.Arrays

internal object SegmentBinarySearch {
    fun segmentIndex(byteString: SegmentedByteString, pos: Int): Int {
        val i = Arrays.binarySearch(byteString.directory, 0, byteString.segments.size, pos + 1)
        return if (i >= 0) i else i.inv()
    }
}
