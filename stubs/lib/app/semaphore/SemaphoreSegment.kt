// Stand-in for kotlinx.coroutines.sync.SemaphoreSegment (kotlinx-coroutines 1.8.1, internal): a
// segment of the waiters' queue, built by CreateSegmentBinding/CreateSegmentReference.
package app.semaphore

class SemaphoreSegment(
    @JvmField val id: Long,
    @JvmField val prev: SemaphoreSegment?,
    @JvmField val pointers: Int,
)
