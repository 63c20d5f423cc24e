/*
 * Wraps a StatusDot call in an invokable object that colors the dot from latencyMs through
 * pingColor and turns the float size into dp.
 */
package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.servers.ui.pingColor

class ServerLogoLambda(
    private val latencyMs: Long,
    private val modifier: Modifier,
    private val size: Float,
    private val changed: Int
) {
    @Composable
    operator fun invoke() {
        StatusDot(color = pingColor(latencyMs), modifier = modifier, size = size.dp)
    }
}
