/*
 * Passes each servers emission to a HomeCollector tagged 0 while the flow runs.
 */
package app.home

class ServersCollectContinuation(
    private val viewModel: HomeViewModel,
) {

    suspend fun run() {
        viewModel.serverSelector.servers.collect(HomeCollector(viewModel, 0))
    }
}
