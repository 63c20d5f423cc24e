// Stand-in for kotlinx.coroutines.internal.ThreadState (kotlinx-coroutines 1.8.1, internal): the
// context, the saved values and their thread context elements, and the next slot.
package m2

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

abstract class ThreadState {
    abstract val a: CoroutineContext
    abstract val b: Array<Any?>
    abstract val c: Array<ThreadContextElement<Any?>?>
    abstract var d: Int
}
