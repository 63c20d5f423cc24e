/*
 * Default factory for LocalThemeColors, returning accent when no value is provided.
 */
package app.theme

import androidx.compose.ui.graphics.Color

public class DefaultColorProvider : () -> Color {

	public override fun invoke(): Color {
		return ThemeColors.accent
	}

	public companion object {

		@JvmField
		public val INSTANCE: DefaultColorProvider = DefaultColorProvider()
	}
}
