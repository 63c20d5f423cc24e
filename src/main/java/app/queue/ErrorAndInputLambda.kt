/*
 * Holds two composable bodies chosen by tag. Tag 0 shows an error banner while the support state
 * holds an error. Any other tag draws a text field decoration with a placeholder. The types of
 * first and second change with the tag, so a wrong pairing fails at the casts.
 */
package app.queue

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.theme.ThemeColors

class ErrorAndInputLambda(
    val tag: Int,
    val first: Any,
    val second: Any,
) {
  @Composable
  public operator fun invoke(
    p1: Any,
  ) {
    return when (tag) {
      0 -> { p1 as AnimatedVisibilityScope
        // Reading the State value inside the composable makes the banner recompose when the error
        // is set or cleared.
        val errorMessage = (first as State<SupportUiState>).value.errorMessage
        if (errorMessage != null) {
          // Dismiss is a bound reference to the view model captured in second.
          ErrorBanner(message = errorMessage, onDismiss =
              (second as SupportViewModel)::dismissError)
        }
        Unit }
      else -> { val innerTextField = p1 as @Composable () -> Unit
        // The placeholder text comes from second and shows only while first is empty. The inner
        // field is always drawn.
        if ((first as String).length == 0) Text(text = second as String, color =
            ThemeColors.success, style = MaterialTheme.typography.bodyLarge)
        innerTextField()
        Unit }
    }
  }
}
