package app.servers.ui

import com.norviro.app.data.model.Server
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Kind 0 takes the servers, kind 1 the pings by server id; either way the shown list is rebuilt. */
class ServerListCollector(private val viewModel: ServersViewModel, private val kind: Int) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        viewModel.uiState.update { state ->
            val servers = when (kind) {
                0 -> value as List<Server>
                else -> {
                    val pings = value as Map<String, Long>
                    state.servers.map { server -> pings[server.id]?.let { server.copy(pingMs = it) } ?: server }
                }
            }
            viewModel.refilter(state.copy(servers = servers))
        }
    }
}
