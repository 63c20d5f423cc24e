// Stand-in for kotlinx.coroutines.EventLoopImplBase.DelayedTaskQueue (kotlinx-coroutines 1.8.1,
// internal): the heap m2.ThreadSafeHeap of delayed tasks.
package h2

import m2.ThreadSafeHeap

abstract class DelayedTaskQueue : ThreadSafeHeap()
