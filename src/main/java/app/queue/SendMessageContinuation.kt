/*
 * Loads the current bind status on Dispatchers.IO and shows Loading meanwhile. It then sets Bound
 * with the returned account fields, or Unbound.
 */
package app.queue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun SupportViewModel.loadBindStatus() {
    uiState.update {
        it.copy(bindState = BindState.Loading)
    }

    val status = withContext(Dispatchers.IO) {
        apiLayer.getBindStatus()
    }
    // Unlike bindCode, this leaves bindCodeInput and the pending bind-code fields unchanged. A
    // null telegramId becomes an empty string.
    if (status.isBound) {
        uiState.update {
            it.copy(
                bindState = BindState.Bound(
                    telegramId = status.telegramId ?: "",
                    telegramUsername = status.telegramUsername,
                    tariff = status.tariff,
                    isPremium = status.isPremium,
                    isBanned = status.isBanned,
                    boundAt = status.boundAt,
                ),
            )
        }
    } else {
        uiState.update {
            it.copy(bindState = BindState.Unbound)
        }
    }
}
