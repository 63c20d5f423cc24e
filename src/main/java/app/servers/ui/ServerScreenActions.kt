package app.servers.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ServerScreenActions(
    private val viewModel: ServersViewModel,
    private val caseIndex: Int
) : () -> Unit {
    override fun invoke() {
        // Any index above 2 auto-selects a server.
        when (caseIndex) {
            // No check starts while a subscription refresh is already running.
            0 -> if (!viewModel.mutableUiState.value.isRefreshingSubscription) {
                viewModel.viewModelScope.launch { CheckSubscriptionJob(viewModel).run() }
            }
            1 -> viewModel.viewModelScope.launch { RefreshSubscriptionJob(viewModel).run() }
            // Only the error message is cleared; the refresh notice is kept.
            2 -> viewModel.mutableUiState.update { it.copy(errorMessage = null) }
            else -> viewModel.autoSelectServer()
        }
    }
}
