/*
 * Draws a fixed icon: a filled body with a rounded top and a wavy bottom edge, then two rounded
 * rectangles on top of it. The shape is laid out on a 100 by 110 design grid and stretched to the
 * canvas size. Because it is a `(DrawScope) -> Unit`, it can be passed wherever a draw lambda is
 * expected.
 */
package app.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

class PathIconDrawer(
    private val pathColor: Color,
    private val detailColor: Color
) : Function1<DrawScope, Unit> {

    override fun invoke(drawScope: DrawScope) {
        val width = drawScope.size.width

        val height = drawScope.size.height

        // The x and y scales are separate, so a canvas that is not 100:110 stretches the shape; a
        // 50 by 55 canvas gives 0.5 on both axes.
        val scaleX = width / 100.0f

        val scaleY = height / 110.0f

        val path = Path().apply {

            // The outline starts at top center, x=50, and curves down the left side to x=8, y=50.
            moveTo(50f * scaleX, 4f * scaleY)

            cubicTo(20f * scaleX, 4f * scaleY, 8f * scaleX, 28f * scaleY, 8f * scaleX, 50f * scaleY)

            lineTo(8f * scaleX, 96f * scaleY)

            // The bottom edge is three humps between x=8 and x=92, each dipping to y=94 between
            // them and bulging to about y=101.
            cubicTo(8f * scaleX, 102f * scaleY, 13f * scaleX, 105f * scaleY, 18f * scaleX, 101f * scaleY)

            lineTo(26f * scaleX, 94f * scaleY)

            cubicTo(30f * scaleX, 91f * scaleY, 35f * scaleX, 91f * scaleY, 39f * scaleX, 94f * scaleY)

            lineTo(44f * scaleX, 98f * scaleY)

            cubicTo(47f * scaleX, 101f * scaleY, 53f * scaleX, 101f * scaleY, 56f * scaleX, 98f * scaleY)

            lineTo(61f * scaleX, 94f * scaleY)

            cubicTo(65f * scaleX, 91f * scaleY, 70f * scaleX, 91f * scaleY, 74f * scaleX, 94f * scaleY)

            lineTo(82f * scaleX, 101f * scaleY)

            cubicTo(87f * scaleX, 105f * scaleY, 92f * scaleX, 102f * scaleY, 92f * scaleX, 96f * scaleY)

            lineTo(92f * scaleX, 50f * scaleY)

            // The right side mirrors the left and returns to the start; close() seals the outline
            // for filling.
            cubicTo(92f * scaleX, 28f * scaleY, 80f * scaleX, 4f * scaleY, 50f * scaleX, 4f * scaleY)

            close()

        }

        // The body is drawn first, so the detail rectangles paint over it.
        drawScope.drawPath(path = path, color = pathColor)

        // Logic for the internal round rects

        val rectWidth = 11.0f * scaleX - 0.0f * scaleX

        // Subtracting zero leaves each rectangle 11 by 18 grid units.
        val rectHeight = 18.0f * scaleY - 0.0f * scaleY

        // Radii at 45% of each side, just under half, make the rectangles nearly pill-shaped: 4.95
        // by 8.1 px on a 100 by 110 canvas.
        val cornerRadius = CornerRadius(rectWidth * 0.45f, rectHeight * 0.45f)


        // The left rectangle spans x 33 to 44 and the right one 56 to 67, so the pair is symmetric
        // about x=50.
        drawScope.drawRoundRect(
            color = detailColor,
            topLeft = Offset(33.0f * scaleX, 43.0f * scaleY),
            size = Size(rectWidth, rectHeight),
            cornerRadius = cornerRadius
        )

        drawScope.drawRoundRect(

            color = detailColor,

            topLeft = Offset(56.0f * scaleX, 43.0f * scaleY),

            size = Size(rectWidth, rectHeight),

            cornerRadius = cornerRadius

        )
    }
}
