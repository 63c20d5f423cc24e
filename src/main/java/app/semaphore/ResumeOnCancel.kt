/*
 * Callback ignoring its cause. Mode 0 resumes the semaphore with the waiter's value; any other
 * mode first stores that value via CancellableSemaphore.updater.
 */
package app.semaphore

class ResumeOnCancel(
    val semaphore: CancellableSemaphore,
    val continuation: SemaphoreWaiter,
    val mode: Int,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?): Unit = when (mode) {
        0 -> semaphore.resume(continuation.value)
        else -> CancellableSemaphore.updater.set(
            semaphore,
            continuation.value,
        ).also { semaphore.resume(continuation.value) }
    }
}
