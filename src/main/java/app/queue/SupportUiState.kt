/*
 * Immutable state for the support screen, replaced through uiState.update with copy.
 */
package app.queue

/**
 * The defaults describe an unbound screen with no draft and no pending bind code.
 */
data class SupportUiState(
    val draft: String = "",
    val isSending: Boolean = false,
    val errorMessage: String? = null,
    val botApiEnabled: Boolean = false,
    val showClearConfirm: Boolean = false,
    val bindState: BindState = BindState.Unbound,
    val bindCodeInput: String = "",
    val bindCode: String? = null,
    val bindCodeExpiresAt: Long? = null,
    val bindCodeRemainingSec: Int? = null,
)
