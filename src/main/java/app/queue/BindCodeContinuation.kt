/*
 * Checks a user-entered bind code and records the outcome in uiState. The state shows Checking
 * while the request runs. On success it becomes Bound and every bind-code field is cleared;
 * otherwise it becomes Error.
 */
package app.queue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun SupportViewModel.bindCode(code: String) {
    uiState.update {
        it.copy(bindState = BindState.Checking)
    }

    // The verifyBindCode request runs on Dispatchers.IO, and the uiState updates that follow
    // resume on the caller's context.
    val status = withContext(Dispatchers.IO) {
        apiLayer.verifyBindCode(code)
    }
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
                bindCodeInput = "",
                bindCode = null,
                bindCodeExpiresAt = null,
                bindCodeRemainingSec = null,
            )
        }
    } else {
        // On failure only the typed input is cleared, while bindCode and its expiry fields remain.
        // A null error falls back to a fixed message.
        uiState.update {
            it.copy(
                bindState = BindState.Error(status.error ?: "Неверный код. Попробуйте снова."),
                bindCodeInput = ""
            )
        }
    }
}
