package app.subscription.ui

/**
 * UI-state формы авторизации (email / ключ).
 */
data class AuthFormState(
    val keyInput: String = "",
    val emailInput: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
)
