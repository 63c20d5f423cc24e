// Stand-in for camera-core's HandlerScheduledFuture (camera-core 1.5.3, package-private): the posted
// runnable and the reference to its completer.
package app.tasks

import java.util.concurrent.atomic.AtomicReference

abstract class PendingCallback : Runnable {
    abstract val callback: AtomicReference<*>
}
