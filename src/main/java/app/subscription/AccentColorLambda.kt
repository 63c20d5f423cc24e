/*
 * Composable wrapper whose kind chooses between an accent color picker and wrapping other content
 * in a theme using the accent as primary color.
 */
package app.subscription

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.subscription.ui.ViewModelFunctionRef
import app.theme.AppTheme

class AccentColorLambda(
  private val accentColor: Long,
  private val content: Function<*>,
  private val kind: Int,
) {
  @Composable
  public operator fun invoke() {
      when (kind) {
// Kind 0 requires content to be a ViewModelFunctionRef, otherwise this cast throws
// ClassCastException.
0 ->AccentColorPicker(
                  selectedColor = accentColor,
                  onColorSelected = content as ViewModelFunctionRef
                )
else ->AppTheme.ThemeContent(
              primaryColor = Color(accentColor),
               content = content as @Composable () -> Unit
            )
        }

  }
}
