/*
 * Deletes stored messages through the repository, then resets showClearConfirm.
 */
package app.queue

import kotlinx.coroutines.flow.update

suspend fun SupportViewModel.clearHistory() {
    supportRepository.clearMessages()
    uiState.update {
        it.copy(showClearConfirm = false)
    }
}
