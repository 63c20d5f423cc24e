/*
 * Draws one of two patterns into a DrawScope: a ZXing BitMatrix as filled square cells, or rings
 * that grow outward and fade, driven by an animated float. The public constructor used decides
 * which: the matrix constructor sets type 0, and the animation constructor sets type 1. `invoke`
 * branches on that tag.
 */
package app.ui.components

import com.google.zxing.common.BitMatrix
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The constructor is private so only the two public ones can set `type`, each together with its
 * matching non-null field; `invoke` relies on that pairing through requireNotNull.
 */
class PatternDrawer private constructor(
    private val type: Int,
    private val qrColor: Color,
    private val animatedFloatState: State<Float>?,
    private val qrMatrix: BitMatrix?
) : Function1<DrawScope, Unit> {

    constructor(qrColor: Color, matrixState: State<Float>) : this(
        type = 1, qrColor = qrColor, animatedFloatState = matrixState, qrMatrix = null
    )

    constructor(matrix: BitMatrix, qrColor: Color) : this(
        type = 0, qrColor = qrColor, animatedFloatState = null, qrMatrix = matrix
    )

    override fun invoke(drawScope: DrawScope) {
        when (this.type) {
            0 -> {
                val matrix = requireNotNull(qrMatrix)
                val canvasWidth = drawScope.size.width
                // Cell size comes from the width alone and is used on both axes, so cells stay
                // square; a 300px-wide canvas with a 25-module matrix gives 12px cells.
                val cellSize = canvasWidth / matrix.width

                for (col in 0 until matrix.width) {
                    for (row in 0 until matrix.height) {
                        // BitMatrix.get takes x first, so `col` is the horizontal index.
                        if (matrix.get(col, row)) {
                            drawScope.drawRect(
                                color = qrColor,
                                topLeft = Offset(col * cellSize, row * cellSize),
                                size = Size(cellSize, cellSize)
                            )
                        }
                    }
                }
            }
            else -> {
                val width = drawScope.size.width
                val height = drawScope.size.height
                // The shorter side bounds the rings so they stay inside the canvas.
                val diameter = drawScope.size.minDimension
                val center = Offset(width / 2f, height / 2f)
                val maxRadius = diameter / 2f

                val waveWidth = 1.5.dp

                val waveColor = qrColor

                /* Цикл 4 волн, каждая смещена на 0.25 от общей фазы анимации.
                   Радиус зависит от progress.
                   Альфа зависит от (1.0f - progress).
                */
                for (i in 0 until 4) {
                    // At an animated value of 0.9, the four rings get progress 0.9, 0.15, 0.4 and
                    // 0.65, so a ring wraps back to the center as another reaches the edge.
                    val progress = ((i / 4f) + requireNotNull(animatedFloatState).value) % 1.0f

                    // Opacity peaks at 0.7 at the center and falls to 0.07 at progress 0.9.
                    val alpha = (1.0f - progress).coerceIn(0.0f, 1.0f) * 0.7f

                    val currentRadius = maxRadius * progress

                    drawScope.drawCircle(
                        color = waveColor.copy(alpha = alpha),
                        radius = currentRadius,
                        center = center,
                        style = Stroke(width = with(drawScope) { waveWidth.toPx() })
                    )
                }
            }
        }
    }
}
