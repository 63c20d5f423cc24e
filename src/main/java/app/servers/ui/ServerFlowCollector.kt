package app.servers.ui

/**
 * Shares ServerListCollector with ping updates, which are told apart by index 0.
 */
class ServerFlowCollector(private val viewModel: ServersViewModel) {
    suspend fun run() {
        // A state flow never completes, so this collects for the whole scope lifetime
        viewModel.serverSelector.servers.collect(ServerListCollector(viewModel, 0))
    }
}
