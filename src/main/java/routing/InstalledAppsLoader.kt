/*
 * Calls LoadInstalledAppsJob on the IO dispatcher. Back on the caller's context, it stores the
 * result as installedApps and clears appsLoading in one update.
 */
package routing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class InstalledAppsLoader(
    private val viewModel: RoutingViewModel
) {
    suspend fun run() {
        val apps = withContext(Dispatchers.IO) {
            LoadInstalledAppsJob(viewModel)
        }
        viewModel.uiState.update {
            it.copy(installedApps = apps, appsLoading = false)
        }
    }
}
