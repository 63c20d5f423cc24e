package app.queue

/** Where the Telegram binding stands: BindPanel draws each state but Bound, which BoundStatusBar shows. */
sealed class BindState {
    object Unbound : BindState()
    object Loading : BindState()
    object Checking : BindState()
    object CodeShown : BindState()
    object VerifyingCode : BindState()
    data class Error(val message: String) : BindState()
    data class Bound(
        val telegramId: String,
        val telegramUsername: String?,
        val tariff: String?,
        val isPremium: Boolean,
        val isBanned: Boolean,
        val boundAt: Long?,
    ) : BindState()
}
