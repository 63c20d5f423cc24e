/*
 * Composable wrapper that renders a SocialButton, using the stored icon function as its click
 * handler along with the given modifier, image vector and content description.
 */
package app.subscription

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

class SettingsIconLambda(
  private val icon: Function0<Unit>,
  private val modifier: Modifier,
  private val imageVector: ImageVector,
  private val contentDescription: String,
) {
  @Composable
  public operator fun invoke() {
      SocialButton(
      onClick = icon,
      modifier = modifier,
      icon = imageVector,
      contentDescription = contentDescription
    )
  }
}
