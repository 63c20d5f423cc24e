/*
 * Runs one per-server action as a new coroutine in the view model's scope: case 0 calls
 * toggleFavorite, and any other case calls selectServer.
 */
package app.servers.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import com.norviro.app.data.model.Server

class ServerActionHandler(
    private val viewModel: ServersViewModel,
    private val server: Server,
    private val caseIndex: Int
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> viewModel.viewModelScope.launch { toggleFavorite(viewModel, server) }
            else -> viewModel.viewModelScope.launch { selectServer(viewModel, server) }
        }
    }
}
