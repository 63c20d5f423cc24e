/*
 * Keeps stacks of reusable Segments in buckets chosen by thread id, so buffers can skip new
 * allocations. recycle pushes a released segment and take pops one. Each first claims the bucket
 * by swapping in EMPTY_SEGMENT and writes a head back when done, so a thread that finds the marker
 * bypasses the pool.
 */
package app.bytes

import java.util.concurrent.atomic.AtomicReference

internal object SegmentPool {
    /**
     * Rounds 2n−1 down to a power of two, e.g. 4 processors give 7 and then 4, so thread id and
     * (stripeCount−1) is always a valid index.
     */
    val stripeCount = Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)
    // Marker placed in a bucket while a thread is using it.
    val EMPTY_SEGMENT = Segment(ByteArray(0), 0, 0, false, false)
    val hashBuckets = Array(stripeCount) { AtomicReference<Segment>() }

    fun recycle(segment: Segment) {
        require(segment.next == null && segment.prev == null) { "Failed requirement." }
        if (segment.shared) return
        val index = (Thread.currentThread().id and (stripeCount - 1L)).toInt()
        val reference = hashBuckets[index]
        val latestHead = reference.getAndSet(EMPTY_SEGMENT)

        if (latestHead === EMPTY_SEGMENT) return
        
        // The head's limit holds the number of bytes pooled in this bucket.
        val currentSize = latestHead?.limit ?: 0
        // A bucket already holding 65536 bytes, eight 8192-byte segments, is put back unchanged
        // and this segment is not pooled.
        if (currentSize >= 65536) {
            reference.set(latestHead)
        } else {
            segment.next = latestHead
            segment.pos = 0
            // Example: a head whose limit is 16384 gives the new head a limit of 24576.
            segment.limit = currentSize + 8192
            reference.set(segment)
        }
    }

    fun take(): Segment {
        val index = (Thread.currentThread().id and (stripeCount - 1L)).toInt()
        val reference = hashBuckets[index]
        val latestHead = reference.getAndSet(EMPTY_SEGMENT)

        return when {
            // Another thread holds the bucket, so a fresh Segment is made and the marker is left
            // for that thread to replace.
            latestHead === EMPTY_SEGMENT -> Segment()
            latestHead == null -> {
                reference.set(null)
                Segment()
            }
            else -> {
                reference.set(latestHead.next)
                latestHead.next = null
                latestHead.limit = 0
                latestHead
            }
        }
    }
}
