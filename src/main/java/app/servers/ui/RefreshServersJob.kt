/*
 * Runs serverSync.refresh() with isPinging set in uiState, then clears the flag once the refresh
 * returns.
 */
package app.servers.ui

import kotlinx.coroutines.flow.update

internal suspend fun refreshServers(viewModel: ServersViewModel) {
    viewModel.uiState.update { it.copy(isPinging = true) }
    viewModel.serverSync.refresh()
    viewModel.uiState.update { it.copy(isPinging = false) }
}
