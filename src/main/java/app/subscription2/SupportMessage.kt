package app.subscription2

/** Where a message of the support chat stands: the user's own go SENDING → DELIVERED or FAILED. */
enum class MessageStatus { SENDING, SENT, DELIVERED, FAILED }

/** One message of the support chat; [timestamp] is in epoch seconds. */
data class SupportMessage(
    val messageId: Long,
    val text: String,
    val isFromUser: Boolean,
    val timestamp: Long,
    val status: MessageStatus,
)
