// Stand-in for MutexImpl.CancellableContinuationWithOwner (kotlinx-coroutines 1.8.1, internal): the
// owner it carries.
package app.semaphore

interface SemaphoreWaiter {
    val value: Any?
}
