package app.subscription

import androidx.compose.runtime.Composable

class ToggleRowLambda(
  private val accentColor: Long,
  private val onClick: () -> Unit,
  private val enabled: Boolean,
) {
  @Composable
  public operator fun invoke() {
      // The enabled flag is passed through as the swatch's selected state.
      ColorSwatch(accentColor = accentColor, selected = enabled, onClick = onClick)
  }
}
