package app.subscription

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** The collector SettingsCollector names too: kind 2 collects the accent colour. */
typealias SettingsCollector = SettingsFlowCollector

/**
 * Mirrors a stored setting into the settings state: kind 0 the access key, kind 1 the subscription
 * link, kind 2 the accent colour (kept as it is while none is stored).
 */
class SettingsFlowCollector(
    private val viewModel: MainViewModel,
    private val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> viewModel.uiState.update { it.copy(accessKey = value as String) }
            1 -> viewModel.uiState.update { it.copy(subscriptionUrl = value as String) }
            else -> if (value != null) viewModel.uiState.update { it.copy(accentColor = value as Long) }
        }
    }
}
