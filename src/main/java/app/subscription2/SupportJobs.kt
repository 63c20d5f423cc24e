package app.subscription2

/** How a message send ended. */
sealed interface SendResult
object Sent : SendResult
class Error(val message: String) : SendResult

/** How a bind code request ended: the code and its expiry in epoch seconds, or why not. */
sealed interface BindCodeResult
class Success(val code: String, val expiresAt: Long) : BindCodeResult
class Failure(val message: String) : BindCodeResult

/** One poll: the support replies after the stored offset join the history. */
class FetchMessagesJob(private val repository: SupportRepository) {
    suspend fun execute() {
        val (replies, offset) = repository.api.fetchReplies(repository.offset())
        if (replies.isNotEmpty()) repository.addReplies(replies, offset)
    }
}

/** Sends [text] to support, signed with the Telegram [username] when bound. */
class SendMessageJob(
    private val repository: SupportRepository,
    private val text: String,
    private val username: String?,
) {
    suspend fun execute(): SendResult = try {
        repository.api.sendMessage(text, username)
        Sent
    } catch (e: Exception) {
        Error("Не удалось отправить сообщение. Проверьте соединение.")
    }
}

/** Asks the backend for a code to bind Telegram with. */
class BindCodeRequest(private val api: SupportApi) {
    suspend fun execute(): BindCodeResult = try {
        val (code, expiresAt) = api.requestBindCode()
        Success(code, expiresAt)
    } catch (e: Exception) {
        Failure("Не удалось получить код привязки")
    }
}
