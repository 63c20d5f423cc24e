// Stand-in for kotlinx.coroutines.EventLoopImplBase.DelayedTask (kotlinx-coroutines 1.8.1, internal,
// minified as h2.T): a node of the delayed-task heap m2.y_2, ordered by compareTo.
package h2

abstract class T : Comparable<T> {
    /** The node's index in the heap array, -1 when detached. */
    abstract var y: Int

    /** Sets the heap that holds this node. */
    abstract fun c(heap: U_2?)
}
