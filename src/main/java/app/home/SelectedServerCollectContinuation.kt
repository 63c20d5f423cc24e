/*
 * Passes each selectedServer emission to a HomeCollector tagged 1 while the flow runs.
 */
package app.home

class SelectedServerCollectContinuation(
    private val viewModel: HomeViewModel,
) {

    suspend fun run() {
        viewModel.serverSelector.selectedServer.collect(HomeCollector(viewModel, 1))
    }
}
