/*
 * Suspending job that asks the view model's server selector to refresh.
 */
package app.servers.ui

class ServerRefreshJob(private val viewModel: ServersViewModel) {
    suspend fun run() {
        viewModel.serverSelector.refresh()
    }
}
