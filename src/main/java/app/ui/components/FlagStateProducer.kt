package app.ui.components

import androidx.compose.runtime.ProduceStateScope
import h2.L_2
import kotlinx.coroutines.withContext

// Producer for produceState: computes the value off the main thread and publishes it
fun flagStateProducer(query: String): suspend ProduceStateScope<Any?>.() -> Unit = {
    value = withContext(L_2.a) { lookupFlag(query) }
}
