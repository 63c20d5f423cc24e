package app.host

import androidx.compose.runtime.MutableState

/** What the settings screen opens: the ping and routing settings, and whether the QR share card shows. */
class ScreenHost(
    val openPing: () -> Unit,
    val openRouting: () -> Unit,
    val qrShown: MutableState<Boolean>,
)
