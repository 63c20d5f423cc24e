/*
 * Decorates a text field: while text is empty it draws one of two fixed prompts, picked by
 * showPrompt, before the inner field.
 */
package app.queue

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.theme.ThemeColors

class InputBarLambda(val text: String, val showPrompt: Boolean) {
  @Composable
  public operator fun invoke(innerTextField: @Composable () -> Unit) {
    if (text.length == 0) Text(text = if (showPrompt) "Опишите проблему…" else "Чат недоступен",
        color = ThemeColors.success, style = MaterialTheme.typography.bodyMedium)
    // The inner field is always drawn.
    innerTextField()
  }
}
