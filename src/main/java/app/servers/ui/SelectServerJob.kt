/*
 * Saves the chosen server as the selection, then asks vpnConnector to connect to it.
 */
package app.servers.ui

import com.norviro.app.data.model.Server

internal suspend fun selectServer(viewModel: ServersViewModel, server: Server) {
    viewModel.serverSelector.saveSelectedServer(server)
    viewModel.vpnConnector.connect(server)
}
