/*
 * Works like loading from a URL, but passes null to refreshSubscription. On success it reports the
 * updated server count, and on failure the error text. It clears isRefreshing after either
 * outcome.
 */
package app.subscription

import com.norviro.app.data.model.SubscriptionResult
import kotlinx.coroutines.flow.update

class RefreshSubscriptionJob(private val viewModel: MainViewModel) {
    suspend fun execute() {
        viewModel.uiState.update { it.copy(isRefreshing = true, infoMessage = null) }
        val text = when (val result = viewModel.subscriptionRepository.refreshSubscription(null)) {
            is SubscriptionResult.Success -> "Обновлено. Серверов: " + result.subscription.servers.size
            is SubscriptionResult.Error -> "Ошибка: " + result.message
        }
        viewModel.uiState.update { it.copy(isRefreshing = false, infoMessage = text) }
    }
}
