package app.subscription.ui

/**
 * Распарсенный ввод ключа: отображаемый ключ и, если есть, URL подписки.
 */
data class ParsedInput(val displayKey: String, val subscriptionUrl: String?)
