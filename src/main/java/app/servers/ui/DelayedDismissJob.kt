package app.servers.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

class DelayedDismissJob(
    private val viewModel: ServersViewModel,
    private val uiState: State<ServersUiState>
) {
    suspend fun run() {
        // Notices of this kind are dismissed automatically after three seconds
        if (uiState.value.refreshNotice is Success) {
            // The notice type is checked only before the wait, so dismissRefreshNotice runs even if the
            // notice changed during the delay.
            delay(3000L)
            viewModel.dismissRefreshNotice()
        }
    }
}
