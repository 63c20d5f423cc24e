package app.queue

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import app.theme.ThemeColors

class InputBarLambda(val text: String, val showPrompt: Boolean) :
    Function3<Any, Composer, Any, Unit> {
  public override operator fun invoke(p1: Any, p2: Composer, p3: Any) {
    val innerTextField = p1 as Function2<Composer, Int, Unit>
    val changed = p3 as Int
    // The placeholder shows only while text is empty, and showPrompt picks the prompt or the
    // unavailable message.
    if (text.length == 0) Text(text = if (showPrompt) "Опишите проблему…" else "Чат недоступен",
        color = ThemeColors.success, style = MaterialTheme.typography.bodyMedium, composer = p2)
    // The inner field is always drawn, with changed masked to bits 0b1110.
    innerTextField.invoke(p2, changed and 0b1110)
  }
}
