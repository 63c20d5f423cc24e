/*
 * Turns connection-status broadcasts into HomeViewModel UI state: the "status" extra picks a
 * ConnectionState, which is written into the shared _uiState flow with atomic update calls. ERROR
 * and DISCONNECTED also swap in a fresh accessKeyCardUpdater.
 */
package app.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ui.components.ConnectionState
import kotlinx.coroutines.flow.update

class ConnectionStatusReceiver(private val viewModel: HomeViewModel) : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // An intent without "status" is ignored, and any status other than the four below matches
        // no branch and changes nothing.
        val status = intent.getStringExtra("status") ?: return
        // Used only in the ERROR message, which then ends right after the colon.
        val serverName = intent.getStringExtra("server_name") ?: ""

        when (status) {
            "CONNECTED" -> {
                viewModel._uiState.update {
                    it.copy(
                        connectionState = ConnectionState.CONNECTED,
                        errorMessage = null,
                    )
                }
            }

            "CONNECTING" -> {
                viewModel._uiState.update {
                    it.copy(
                        connectionState = ConnectionState.CONNECTING,
                        errorMessage = null,
                    )
                }
            }

            "ERROR" -> {
                viewModel._uiState.update {
                    it.copy(
                        connectionState = ConnectionState.DISCONNECTED,
                        errorMessage = "Connection failed: $serverName",
                    )
                }
                viewModel.accessKeyCardUpdater.value = AccessKeyCardUpdater()
            }

            "DISCONNECTED" -> {
                viewModel._uiState.update {
                    // This branch leaves errorMessage as it is, so an error from an earlier ERROR
                    // broadcast stays shown.
                    it.copy(connectionState = ConnectionState.DISCONNECTED)
                }
                viewModel.accessKeyCardUpdater.value = AccessKeyCardUpdater()
            }
        }
    }
}
