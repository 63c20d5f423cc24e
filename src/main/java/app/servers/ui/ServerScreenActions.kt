/*
 * Maps a case index to one action on the view model: 0 checks the subscription, 1 refreshes
 * servers, 2 clears the error, and any other value auto-selects a server.
 */
package app.servers.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ServerScreenActions(
    private val viewModel: ServersViewModel,
    private val caseIndex: Int
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            // Nothing is launched while isRefreshingSubscription is set, so repeated calls don't
            // start overlapping checks.
            0 -> if (!viewModel.uiState.value.isRefreshingSubscription) {
                viewModel.viewModelScope.launch { checkSubscription(viewModel) }
            }
            1 -> viewModel.viewModelScope.launch { refreshServers(viewModel) }
            2 -> viewModel.uiState.update { it.copy(errorMessage = null) }
            else -> viewModel.autoSelectServer()
        }
    }
}
