package app.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.connection.ConnectButton
import app.ui.connection.ConnectionState
import app.theme.ThemeColors.idleButton as IdleButtonColor
import app.theme.ThemeColors.LocalThemeColors as LocalAccentColor

@Composable
fun ConnectButtonContent(
    connectionState: ConnectionState,
    useAccentColor: Boolean,
    onClick: () -> Unit
) {
    // The interaction source is remembered so it survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // Clicks are accepted only when disconnected or connected; every other state leaves the button
    // inert.
    val enabled = connectionState == ConnectionState.DISCONNECTED || connectionState == ConnectionState.CONNECTED
    // indication = null means no press ripple is drawn.
    val modifier = Modifier.clickable(interactionSource, indication = null, enabled = enabled, onClick = onClick)
    val size = 120.dp
    val containerColor = if (useAccentColor) LocalAccentColor.current else IdleButtonColor
    ConnectButton(size, modifier, containerColor)
}
