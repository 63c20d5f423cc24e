// Stand-in for kotlinx.coroutines.sync.MutexImpl (kotlinx-coroutines 1.8.1, internal): its owner
// field updater and unlock, which ResumeOnCancel calls.
package app.semaphore

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class CancellableSemaphore {
    @Volatile
    private var owner: Any? = null

    abstract fun resume(owner: Any?)

    companion object {
        @JvmField
        val updater: AtomicReferenceFieldUpdater<CancellableSemaphore, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(CancellableSemaphore::class.java, Any::class.java, "owner")
    }
}
