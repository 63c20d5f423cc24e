// Stand-in for kotlinx.coroutines.internal.OnUndeliveredElementKt (kotlinx-coroutines 1.8.1, internal):
// runs the undelivered-element handler, returning what it threw.
package app.coroutines.internal

object UndeliveredElements {
    fun callCatching(handler: (Any?) -> Unit, element: Any?, undeliveredException: Throwable?): Throwable? =
        try {
            handler(element)
            undeliveredException
        } catch (e: Throwable) {
            undeliveredException?.apply { addSuppressed(e) } ?: RuntimeException("Exception in undelivered element handler for $element", e)
        }
}
