/*
 * Writes values from Home's flows into HomeViewModel's UI state, reading each value by the kind
 * fixed at construction. Each branch changes state through update, which retries on contention, so
 * emits from several collectors don't drop each other's fields.
 */
package app.home

import com.norviro.app.data.model.Server
import com.norviro.app.data.model.SubscriptionStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Mirrors what Home shows into its state: kind 0 the servers, 1 the selected server, 2 the
 * subscription header (the five usage values paired with status and message).
 */
class HomeCollector(private val viewModel: HomeViewModel, private val kind: Int) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> viewModel._uiState.update { it.copy(servers = value as List<Server>) }
            // A null value clears both the current server and the selected id.
            1 -> viewModel._uiState.update { it.copy(currentServer = value as Server?, selectedServerId = (value as Server?)?.id) }
            else -> {
                // Unpacks the shape that SubscriptionHeaderCollectContinuation builds: usage in
                // the order title, used, total, expiry, last fetch. Any other order or type fails
                // with a ClassCastException at the matching cast.
                val (usage, status) = value as Pair<List<Any>, Pair<SubscriptionStatus, String>>
                viewModel._uiState.update {
                    it.copy(
                        subscriptionTitle = usage[0] as String,
                        subscriptionUsedBytes = usage[1] as Long,
                        subscriptionTotalBytes = usage[2] as Long,
                        subscriptionExpireAt = usage[3] as Long,
                        subscriptionLastFetchAt = usage[4] as Long,
                        subscriptionStatus = status.first,
                        subscriptionMessage = status.second,
                    )
                }
            }
        }
    }
}
