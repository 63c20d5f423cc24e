// Stand-in for kotlinx.coroutines' CoroutineExceptionHandlerKt (kotlinx-coroutines 1.8.1): hands an
// exception to the context's handler.
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

object CoroutineExceptions {
    @OptIn(InternalCoroutinesApi::class)
    fun handle(context: CoroutineContext, exception: Throwable) = handleCoroutineException(context, exception)
}
