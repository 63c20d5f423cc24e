// Stand-in for the block HandlerContext posts (kotlinx-coroutines-android 1.8.1, internal), which a
// cancellation removes from the Handler again.
package app.interop

abstract class RemoveCallbackRunnable : Runnable
