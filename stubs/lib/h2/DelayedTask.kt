// Stand-in for kotlinx.coroutines.EventLoopImplBase.DelayedTask (kotlinx-coroutines 1.8.1,
// internal): a node of the delayed-task heap m2.ThreadSafeHeap, ordered by compareTo.
package h2

abstract class DelayedTask : Comparable<DelayedTask> {
    /** The node's index in the heap array, -1 when detached. */
    abstract var y: Int

    /** Sets the heap that holds this node. */
    abstract fun c(heap: DelayedTaskQueue?)
}
