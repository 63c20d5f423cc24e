/*
 * Refreshes the subscription and records the outcome in uiState: a busy flag while it runs, then a
 * notice and, for ordinary failures, an error message.
 */
package app.servers.ui

import com.norviro.app.data.model.SubscriptionResult
import kotlinx.coroutines.flow.update

internal suspend fun checkSubscription(viewModel: ServersViewModel) {
    viewModel.uiState.update { it.copy(isRefreshingSubscription = true, errorMessage = null, refreshNotice = null) }
    val result = viewModel.subscriptionRepository.refreshSubscription(null)
    val notice = when (result) {
        is SubscriptionResult.Success -> Success
        is SubscriptionResult.Error -> if (result.isSubscriptionLost) SubscriptionLost(result.message) else Failure(result.message)
    }
    viewModel.uiState.update {
        it.copy(
            isRefreshingSubscription = false,
            refreshNotice = notice,
            errorMessage = if (result is SubscriptionResult.Error && !result.isSubscriptionLost) {
                result.message
            } else {
                it.errorMessage
            }
        )
    }
}
