/*
 * Factory creating a SemaphoreSegment with the given id and previous segment, pointers zero.
 */
package app.semaphore

object CreateSegmentBinding : Function2<Long, SemaphoreSegment?, SemaphoreSegment> {
    override fun invoke(p1: Long, p2: SemaphoreSegment?): SemaphoreSegment {
        return SemaphoreSegment(id = p1, prev = p2, pointers = 0)
    }
}
