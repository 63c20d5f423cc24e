/*
 * Holds a swatch's colour, selection and click handler, and draws ColorSwatch with them when
 * invoked.
 */
package app.subscription

import androidx.compose.runtime.Composable

class ColorSwatchLambda(
  private val accentColor: Long,
  private val onClick: () -> Unit,
  private val selected: Boolean,
) {
  @Composable
  public operator fun invoke() {
      ColorSwatch(accentColor = accentColor, selected = selected, onClick = onClick)
  }
}
