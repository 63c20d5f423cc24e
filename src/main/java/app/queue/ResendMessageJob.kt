/*
 * Retries an existing message by its id. It looks the message up in the current messages list,
 * sends its text again through SendMessageJob on the IO dispatcher and moves the entry to
 * DELIVERED or FAILED. Unlike a new send, it adds no entry and leaves the draft untouched.
 */
package app.queue

import app.subscription2.Error
import app.subscription2.MessageStatus
import app.subscription2.SendMessageJob
import app.subscription2.Sent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

class ResendMessageJob(
    private val repository: SupportViewModel,
    private val messageId: Long,
) {
    suspend fun execute() {
        // If no message in the list has this id, the call ends without changing any state.
        val message = repository.messages.value.firstOrNull { it.messageId == messageId } ?: return
        // Messages that are not from the user are never resent, and nothing is marked SENDING for
        // them.
        if (!message.isFromUser) return
        val supportRepository = repository.supportRepository
        // The entry is marked SENDING before the network call, and each outcome then moves it to
        // DELIVERED or FAILED and clears isSending.
        supportRepository.updateEntry(messageId, null, MessageStatus.SENDING)
        repository.uiState.update { it.copy(isSending = true, errorMessage = null) }
        // The username is fetched only after the SENDING mark, so the entry already shows as
        // sending while it is fetched.
        val username = repository.fetchUsername()
        when (val result = withContext(Dispatchers.IO) { SendMessageJob(supportRepository, message.text, username).execute() }) {
            is Sent -> {
                supportRepository.updateEntry(messageId, null, MessageStatus.DELIVERED)
                repository.uiState.update { it.copy(isSending = false) }
            }

            is Error -> {
                supportRepository.updateEntry(messageId, null, MessageStatus.FAILED)
                repository.uiState.update { it.copy(isSending = false, errorMessage = result.message) }
            }
        }
    }
}
