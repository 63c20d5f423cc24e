package m2

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.ThreadContextElement

/**
 * Fold operations over the elements of a coroutine context, selected by [x]:
 * 0 counts the thread context elements, 1 finds the first one,
 * 2 updates each one and records it in the accumulated state.
 */
class ThreadContextFold(arity: Int, @JvmField val x: Int) : Lambda<Any?>(arity), (Any?, CoroutineContext.Element) -> Any? {

    override fun invoke(o: Any?, element: CoroutineContext.Element): Any? {
        when (x) {
            0 -> {
                var acc = o
                if (element is ThreadContextElement<*>) {
                    // A non-Int accumulator counts as one element already. An accumulator of 0
                    // means none has been seen, so the first element itself becomes the result.
                    // From 0, elements go 0 → element → 2 → 3.
                    val count = acc as? Int ?: 1
                    acc = if (count == 0) element else count + 1
                }
                return acc
            }
            1 -> {
                // Once an element is held, later elements never replace it, so the first one wins.
                var found = o as ThreadContextElement<*>?
                if (found == null) {
                    found = element as? ThreadContextElement<*>
                }
                return found
            }
            else -> {
                val acc = o as ThreadState
                if (element is ThreadContextElement<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val threadElement = element as ThreadContextElement<Any?>
                    val value = threadElement.updateThreadContext(acc.a)
                    // Value and element are written at the same index d, then d advances. b and c
                    // need a slot for every thread context element in the context.
                    val idx = acc.d
                    acc.b[idx] = value
                    acc.d = idx + 1
                    acc.c[idx] = threadElement
                }
                return acc
            }
        }
    }

    companion object {
        /**
         * Counts the number of thread context elements.
         */
        @JvmField
        val countAll = ThreadContextFold(2, 0)

        /**
         * Finds the first thread context element.
         */
        @JvmField
        val findOne = ThreadContextFold(2, 1)

        /**
         * Updates the thread context elements and records them in the state.
         */
        @JvmField
        val updateState = ThreadContextFold(2, 2)
    }
}
