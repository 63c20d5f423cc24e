/*
 * Holds the app's dark Material color scheme built from ThemeColors, and the root theme
 * composable. ThemeContent schedules a view side effect unless in edit mode, publishes the chosen
 * primary color through LocalThemeColors, then wraps content in MaterialTheme with that color laid
 * over the scheme.
 */
package app.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import app.subscription.ui.ComposeSideEffectAction

public object AppTheme {

	public val darkColorScheme: ColorScheme = darkColorScheme(
		primary = ThemeColors.primary,
		onPrimary = ThemeColors.background,
		primaryContainer = ThemeColors.primaryContainer,
		onPrimaryContainer = ThemeColors.primary,
		secondary = ThemeColors.primary,
		onSecondary = ThemeColors.background,
		background = ThemeColors.background,
		onBackground = ThemeColors.white,
		surface = ThemeColors.surface,
		onSurface = ThemeColors.white,
		surfaceVariant = ThemeColors.surfaceVariant,
		onSurfaceVariant = ThemeColors.textSecondary,
		error = ThemeColors.error,
		onError = ThemeColors.white,
		outline = ThemeColors.outline,
	)

	@Composable
	public fun ThemeContent(primaryColor: Color, content: @Composable () -> Unit) {
		val localView = LocalView.current
		// Edit mode is reported in layout previews, where the side effect is skipped.
		if (!localView.isInEditMode) {
			// SideEffect runs after every successful composition of this call.
			SideEffect(ComposeSideEffectAction(localView, 5))
		}
		CompositionLocalProvider(ThemeColors.LocalThemeColors provides primaryColor) {
			ThemeContentLambda(primaryColor, content).Content()
		}
	}
}
