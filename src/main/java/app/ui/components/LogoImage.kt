package app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * The app's logo drawn by PathIconDrawer: the body in tint, its two eyes in the screen background
 * so they read as cut-outs. size is the height; the width keeps the drawing's 100:110 ratio.
 */
@Composable
fun LogoImage(
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color,
) {
    Canvas(
        modifier = modifier.size(width = size * 10 / 11, height = size),
        onDraw = PathIconDrawer(tint, MaterialTheme.colorScheme.background),
    )
}
