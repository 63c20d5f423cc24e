// Stand-in for the captures of the cancellation listener in camera-core's
// HandlerScheduledExecutorService (camera-core 1.5.3, minified): the scheduled future and its handler.
package app.tasks

abstract class ScheduledCallback {
    abstract val pending: Any?
    abstract val handler: Any?
}
