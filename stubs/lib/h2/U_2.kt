// Stand-in for kotlinx.coroutines.EventLoopImplBase.DelayedTaskQueue (kotlinx-coroutines 1.8.1,
// internal, minified as h2.U_2): the heap m2.y_2 of delayed tasks.
package h2

import m2.y_2

abstract class U_2 : y_2()
