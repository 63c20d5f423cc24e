/*
 * Presents one of three sources as a single Flow<T>, picked by an integer mode fixed at
 * construction. A state flow or a SlotFlow is collected through IndexedCollector, and a suspending
 * builder block runs through flow(). The source's real type is checked only by the casts in
 * collect.
 */
package app.subscription.ui

import app.prefs.SlotFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

class FlowAdapter<T> private constructor(
    private val mode: Int,
    private val source: Any
) : Flow<T> {

    constructor(source: Flow<*>, mode: Int) : this(mode, source)

    /**
     * Fixes mode 1, so each collect call runs the block in a fresh flow builder for that
     * collector.
     */
    constructor(block: suspend FlowCollector<T>.() -> Unit) : this(1, block)

    override suspend fun collect(collector: FlowCollector<T>) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val flow = source as StateFlow<T>
                flow.collect(IndexedCollector(collector, 0))
            }
            1 -> {
                @Suppress("UNCHECKED_CAST") val handler = source as suspend FlowCollector<T>.() -> Unit
                flow(handler).collect(collector)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val flow = source as SlotFlow
                flow.collect(IndexedCollector(collector, 26))
            }
        }
    }
}
