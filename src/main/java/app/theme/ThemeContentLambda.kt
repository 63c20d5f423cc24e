/*
 * Applies MaterialTheme using a copy of the dark scheme. Primary, secondary and onPrimaryContainer
 * take the chosen color, and primaryContainer takes it at 16% opacity. Other roles and the
 * typography stay fixed.
 */
package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

public class ThemeContentLambda(
    private val primaryColor: Color,
    private val content: @Composable () -> Unit,
) {

    @Composable
    public fun Content() {
        MaterialTheme(
            colorScheme = AppTheme.darkColorScheme.copy(
                primary = primaryColor,
                primaryContainer = primaryColor.copy(alpha = 0.16f),
                onPrimaryContainer = primaryColor,
                secondary = primaryColor,
            ),
            typography = AppTypography.typography,
            content = content,
        )
    }
}
