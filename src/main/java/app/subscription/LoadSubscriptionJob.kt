/*
 * Refreshes the subscription from the given URL. It sets isRefreshing and clears infoMessage
 * first, then shows the loaded server count or the error text, and turns refreshing off in either
 * case.
 */
package app.subscription

import com.norviro.app.data.model.SubscriptionResult
import kotlinx.coroutines.flow.update

class LoadSubscriptionJob(
    private val viewModel: MainViewModel,
    private val url: String,
) {
    suspend fun execute() {
        viewModel.uiState.update { it.copy(isRefreshing = true, infoMessage = null) }
        val text = when (val result = viewModel.subscriptionRepository.refreshSubscription(url)) {
            is SubscriptionResult.Success -> "Загружено серверов: " + result.subscription.servers.size
            is SubscriptionResult.Error -> "Ошибка: " + result.message
        }
        viewModel.uiState.update { it.copy(isRefreshing = false, infoMessage = text) }
    }
}
