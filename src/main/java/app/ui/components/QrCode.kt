/*
 * Renders text as a QR symbol inside a rounded, padded square. The symbol matrix is produced from
 * the content, then painted cell by cell on a canvas. Blank content gets a placeholder dash
 * instead.
 */
package app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.qr.QrMatrix

/**
 * The size is the outer edge, and 12dp of padding on each side leaves size minus 24dp for the
 * canvas.
 */
@Composable
fun QrCode(
    content: String,
    modifier: Modifier = Modifier,
    size: Dp,
    foregroundColor: Color = Color.Black,
    backgroundColor: Color = Color.White,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(16.dp))
            .background(backgroundColor)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Empty or whitespace-only content shows a dash rather than generating a symbol.
        if (content.isBlank()) {
            Text(
                "—",
                style = MaterialTheme.typography.titleLarge,
                color = foregroundColor,
            )
        } else {
            // The state starts as null and is regenerated whenever content changes, so nothing is
            // drawn until the matrix is ready.
            val matrix =
                produceState<QrMatrix?>(initialValue = null, key1 = content) {
                    value = QrGenerator.generateMatrix(content)
                }.value
            if (matrix != null) {
                Canvas(modifier = Modifier.size(size - 24.dp)) {
                    // The row count serves as the module count on both axes, so the matrix is
                    // treated as square.
                    val modules = matrix.size
                    val quiet = 2

                    val canvasSize = this.size.minDimension
                    // Two quiet cells pad each side, so the edge splits into modules plus four
                    // cells; e.g. 21 modules on 250px give 10px cells and a 20px offset.
                    val cellSize = canvasSize / (modules + quiet * 2)
                    val offset = cellSize * quiet

                    for (y in 0 until modules) {
                        for (x in 0 until modules) {
                            // Only dark modules are painted; light ones let the background show
                            // through.
                            if (matrix[y][x]) {
                                drawRect(
                                    color = foregroundColor,
                                    topLeft =
                                        Offset(
                                            offset + x * cellSize,
                                            offset + y * cellSize,
                                        ),
                                    size = Size(cellSize, cellSize),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
