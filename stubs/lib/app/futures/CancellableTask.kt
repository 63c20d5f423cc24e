// Stand-in for the future (java.util.concurrent.Future) whose cancel a minified library runnable calls.
package app.futures

interface CancellableTask {
    fun cancel(mayInterruptIfRunning: Boolean): Boolean
}
