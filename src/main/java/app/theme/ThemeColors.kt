/*
 * Fixed ARGB color constants for the dark theme, plus aliases that reuse those values under
 * screen-specific names. It also holds a composition local carrying the current primary color and
 * a palette of selectable colors. AppTheme builds its color scheme from these values, and
 * ThemeContent replaces the primary roles at runtime.
 */
package app.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

public object ThemeColors {

	public val primary: Color = Color(4282247840L)

	public val primaryContainer: Color = Color(4279514154L)

	/**
	 * Uses the Int constructor, unlike the Long values elsewhere. The value is below 2^31, so it
	 * is still read as ARGB.
	 */
	public val secondary: Color = Color(859695776)

	public val accent: Color = primary

	public val accentDark: Color = Color(4280266358L)

	public val accentContainer: Color = primaryContainer

	public val background: Color = Color(4279111700L)

	public val surface: Color = Color(4279967268L)

	public val surfaceVariant: Color = Color(4280428077L)

	public val onBackground: Color = Color(4279506716L)

	public val outline: Color = Color(4280691249L)

	public val bgMain: Color = background

	public val bgSurface: Color = surface

	public val bgSurfaceVariant: Color = surfaceVariant

	public val dividerColor: Color = outline

	public val white: Color = Color(4294967295L)

	public val textSecondary: Color = Color(4287270808L)

	public val textMuted: Color = Color(4284244331L)

	public val success: Color = Color(4280473215L)

	public val warning: Color = Color(4294952258L)

	public val danger: Color = Color(4294921566L)

	public val idleButton: Color = Color(4285231744L)

	public val error: Color = Color(4294921566L)

	public val statusError: Color = error

	public val statusErrorBackground: Color = Color(872369502)

	public val info: Color = Color(4279671650L)

	public val fontPrimary: Color = Color(4294967295L)

	public val orange: Color = Color(4294936638L)

	// The screens' names for values above.
	public val red: Color = danger

	public val tertiary: Color = error

	public val onSurface: Color = white

	/**
	 * This alias is surfaceVariant, while AppTheme's scheme uses textSecondary for the same role.
	 */
	public val onSurfaceVariant: Color = surfaceVariant

	public val onPrimary: Color = background

	/**
	 * Reading it where no provider is set calls DefaultColorProvider, so it yields accent, which
	 * equals primary.
	 */
	public val LocalThemeColors: ProvidableCompositionLocal<Color> =
		compositionLocalOf(defaultFactory = DefaultColorProvider.INSTANCE)

	/**
	 * The first entry is accent, so the default primary matches the first palette choice.
	 */
	public val palette: List<Color> = listOf(
		accent,
		Color(4283403519L),
		Color(4281062596L),
		Color(4287323382L),
		Color(4294929309L),
		Color(4294937149L),
		Color(4294957373L),
		Color(4294925404L),
	)
}
