// Stand-in for okio.Segment (okio 3.9.0, internal): a slice of a byte array in a circular list.
package app.bytes

class Segment(
    @JvmField val data: ByteArray,
    @JvmField var pos: Int,
    @JvmField var limit: Int,
    @JvmField var shared: Boolean,
    @JvmField val owner: Boolean,
) {
    @JvmField
    var next: Segment? = null

    @JvmField
    var prev: Segment? = null

    constructor() : this(ByteArray(8192), 0, 0, false, true)

    /** Links segment in after this one and returns it. */
    fun push(segment: Segment): Segment {
        segment.prev = this
        segment.next = next
        next!!.prev = segment
        next = segment
        return segment
    }
}
