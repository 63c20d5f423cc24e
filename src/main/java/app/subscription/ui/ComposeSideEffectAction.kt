package app.subscription.ui

import android.app.Activity
import android.view.View
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import app.theme.ThemeColors

/**
 * A SideEffect body; kind selects the effect. Kind 5 (AppTheme) paints the status bar in the
 * theme's background and keeps its icons light, as the scheme is dark.
 */
class ComposeSideEffectAction(
    private val view: View,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            5 -> {
                val window = (view.context as Activity).window
                window.statusBarColor = ThemeColors.background.toArgb()
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            }
        }
    }
}
