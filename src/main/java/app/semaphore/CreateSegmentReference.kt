/*
 * Builds a new SemaphoreSegment for id p1 linked after p2, starting with zero pointers.
 */
package app.semaphore

object CreateSegmentReference : Function2<Long, SemaphoreSegment?, SemaphoreSegment> {
    override fun invoke(p1: Long, p2: SemaphoreSegment?): SemaphoreSegment {
        return SemaphoreSegment(id = p1, prev = p2, pointers = 0)
    }
}
