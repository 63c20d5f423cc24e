// Stand-in for okio.Buffer (okio 3.9.0), whose head segment and size setter are internal: the two
// fields app.bytes.SegmentedByteString.write fills.
package app.bytes

class Buffer {
    @JvmField
    var head: Segment? = null

    @JvmField
    var size: Long = 0L
}
