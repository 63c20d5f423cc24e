/*
 * Declares the home content composable, which takes the connection state, an optional server, a
 * permission flag, the connect toggle action and a modifier.
 */
package app.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.ConnectionState
import com.norviro.app.data.model.Server

@Composable
fun HomeContent(uiState: ConnectionState, server: Server?, requestPermission: Boolean, onAction: ConnectToggleAction, modifier: Modifier) {
}
