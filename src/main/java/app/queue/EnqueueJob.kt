/*
 * Sends a new support message by adding a local entry in SENDING state, clearing the draft and
 * setting isSending, then running SendMessageJob on the IO dispatcher. The entry then moves to
 * DELIVERED or FAILED. Both outcomes clear isSending, and only a failure stores an error message.
 */
package app.queue

import app.subscription2.Error
import app.subscription2.MessageStatus
import app.subscription2.SendMessageJob
import app.subscription2.Sent
import app.subscription2.SupportMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

class EnqueueJob(
    private val repository: SupportViewModel,
    private val body: String,
) {
    suspend fun execute() {
        val supportRepository = repository.supportRepository
        // The id comes from a shared atomic counter, so the entry added here and both later
        // updateEntry calls refer to the same message.
        val messageId = supportRepository.lastMessageId.incrementAndGet()
        // The timestamp is in whole seconds, not milliseconds.
        val timestamp = System.currentTimeMillis() / 1000L
        supportRepository.addMessage(SupportMessage(messageId, body, true, timestamp, MessageStatus.SENDING))
        repository.uiState.update { it.copy(draft = "", isSending = true, errorMessage = null) }
        val username = repository.fetchUsername()
        when (val result = withContext(Dispatchers.IO) { SendMessageJob(supportRepository, body, username).execute() }) {
            is Sent -> {
                supportRepository.updateEntry(messageId, null, MessageStatus.DELIVERED)
            }

            is Error -> {
                supportRepository.updateEntry(messageId, null, MessageStatus.FAILED)
                repository.uiState.update { it.copy(isSending = false, errorMessage = result.message) }
                // The early return skips the final update below, because this branch has already
                // cleared isSending along with the error.
                return
            }
        }
        repository.uiState.update { it.copy(isSending = false) }
    }
}
