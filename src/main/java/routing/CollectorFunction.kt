package routing

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Mirrors a stored routing setting into the routing state: kind 0 the bypassed domains, 1 the
 * IPs/CIDRs, 2 the apps, 3 the bypass of Russian addresses.
 */
class CollectorFunction(private val viewModel: RoutingViewModel, private val kind: Int) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        viewModel.uiState.update {
            when (kind) {
                0 -> it.copy(bypassDomains = value as List<String>)
                1 -> it.copy(bypassIps = value as List<String>)
                2 -> it.copy(bypassApps = value as Set<String>)
                else -> it.copy(bypassRussia = value as Boolean)
            }
        }
    }
}
