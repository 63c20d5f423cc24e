package routing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ServerListLoader(
    private val stateHolder: RoutingViewModel
) {
    suspend fun run() {
        // Apps are loaded on the IO dispatcher so the caller's thread is not blocked.
        val apps = withContext(Dispatchers.IO) {
            LoadInstalledAppsJob(stateHolder)
        }
        // The list is stored and the loading flag is cleared in one update, so observers never see
        // one without the other.
        stateHolder.uiState.update {
            it.copy(installedApps = apps, appsLoading = false)
        }
    }
}
