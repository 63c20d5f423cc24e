package app.ui.components

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Producer for produceState: computes the value off the main thread and publishes it
fun flagStateProducer(query: String): suspend ProduceStateScope<Any?>.() -> Unit = {
    value = withContext(Dispatchers.IO) { lookupFlag(query) }
}
