/*
 * Draws a radar backdrop behind arbitrary content, and the active flag picks between an animated
 * version and a still one. The animated version drives five evenly phased rings from one infinite
 * transition, each fading and thickening as it expands. The still version draws three fixed rings
 * in the error color.
 */
package app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors

@Composable
fun ActiveRadar(size: Dp) {
    val infiniteTransition = rememberInfiniteTransition(label = "radar")

    // A single value runs linearly from 0 to 1 every 2800ms and then jumps back to 0, and all the
    // rings derive their phase from it.
    val pulseProgress by
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(2800, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
            label = "radar_pulse",
        )

    val ringColor = ThemeColors.LocalThemeColors.current
    Canvas(modifier = Modifier.size(size)) {
        val center = Offset(this.size.width / 2, this.size.height / 2)
        val maxRadius = minOf(this.size.width, this.size.height) / 2

        val numRings = 5
        for (i in 0 until numRings) {
            // Each ring is offset by a fifth of the cycle and wrapped into 0..1; e.g. at pulse
            // 0.9, ring 2 gets 0.3, so its radius is 0.3 of the maximum and its alpha is 0.7 ×
            // 0.35 = 0.245.
            val ringProgress = ((pulseProgress + i.toFloat() / numRings) % 1f)

            val radius = ringProgress * maxRadius

            val alpha = (1f - ringProgress) * 0.35f

            // The stroke grows from 0.6dp at the center to 1.4dp at the edge.
            val ringThickness = 0.6f.dp.toPx() + ringProgress * 0.8f.dp.toPx()

            drawCircle(
                color = ringColor.copy(alpha = alpha),
                radius = radius,
                center = center,
                style = Stroke(width = ringThickness),
            )
        }
    }
}

@Composable
fun RadarBackground(
    modifier: Modifier = Modifier,
    size: Dp,
    active: Boolean,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        if (active) {
            ActiveRadar(size)
        } else {
            StaticRadar(size)
        }
        // The content is emitted after the radar, so it draws on top of the rings, centered.
        content()
    }
}

@Composable
fun StaticRadar(size: Dp) {
    Canvas(modifier = Modifier.size(size)) {
        val center = Offset(this.size.width / 2, this.size.height / 2)
        val maxRadius = minOf(this.size.width, this.size.height) / 2

        // The rings sit at one, two and three thirds of the largest radius that fits.
        for (i in 1..3) {
            drawCircle(
                color = ThemeColors.error.copy(alpha = 0.6f),
                radius = i / 3f * maxRadius,
                center = center,
                style = Stroke(width = 1.5f.dp.toPx()),
            )
        }
    }
}
