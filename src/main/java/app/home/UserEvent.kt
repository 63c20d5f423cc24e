package app.home

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import app.ui.components.ConnectionState
import com.norviro.app.MainActivity
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the user does on Home. */
sealed class UserEvent {
    /** The connect button, for the server with [serverId], while the connection is [currentConnectionState]. */
    data class ServerToggled(
        val serverId: String,
        val currentConnectionState: ConnectionState,
        val activity: MainActivity,
    ) : UserEvent()
}

/**
 * Connects the toggled server (through the VPN permission; a blocking subscription status refreshes
 * instead), disconnects it when it is the connected one, or switches the connection to it.
 */
fun HomeViewModel.handleUserIntent(event: UserEvent) {
    when (event) {
        is UserEvent.ServerToggled -> viewModelScope.launch {
            val state = uiState.value
            val server = (state.servers + listOfNotNull(state.currentServer)).firstOrNull { it.id == event.serverId } ?: return@launch
            val switching = event.currentConnectionState == ConnectionState.CONNECTED && server.id != state.currentServer?.id
            select(server)
            if (switching) {
                _uiState.update { it.copy(connectionState = ConnectionState.SWITCHING) }
                connect()
            } else {
                val toggled = mutableStateOf(uiState.value.copy(connectionState = event.currentConnectionState))
                ConnectToggleAction(viewModelScope, event.activity, this@handleUserIntent, toggled)()
            }
        }
    }
}
