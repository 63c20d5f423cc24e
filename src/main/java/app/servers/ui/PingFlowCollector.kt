package app.servers.ui

/**
 * Uses the same collector as server list updates, with index 1.
 */
class PingFlowCollector(private val viewModel: ServersViewModel) {
    suspend fun run() {
        // A state flow never completes, so this collects for the whole scope lifetime
        viewModel.serverSelector.ping.collect(ServerListCollector(viewModel, 1))
    }
}
