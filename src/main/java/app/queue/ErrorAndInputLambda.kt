package app.queue

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import app.theme.ThemeColors

class ErrorAndInputLambda(
    val tag: Int,
    val first: Any,
    val second: Any,
) : Function3<Any, Any, Any, Any> {
  public override operator fun invoke(
    p1: Any,
    p2: Any,
    p3: Any,
  ): Any {
    return when (tag) {
      0 -> { p1 as AnimatedVisibilityScope
        val composer = p2 as Composer
        p3 as Int
        // The state is read on every invocation. The banner appears only while errorMessage is
        // non-null, and dismissing it calls consumeError.
        val errorMessage = (first as State<SupportUiState>).value.errorMessage
        if (errorMessage != null) {
          ErrorBanner(message = errorMessage, onDismiss =
              (second as SupportViewModel)::dismissError, composer = composer, changed =
              0b0)
        }
        Unit }
      else -> { val innerTextField = p1 as Function2<Composer, Int, Unit>
        val composer = p2 as Composer
        val changed = p3 as Int
        // The placeholder text comes from second and shows only while first is empty. The inner
        // field is always drawn with changed masked to 0b1110.
        if ((first as String).length == 0) Text(text = second as String, color =
            ThemeColors.success, style = MaterialTheme.typography.bodyLarge, composer = composer)
        innerTextField.invoke(composer, changed and 0b1110)
        Unit }
    }
  }
}
