package app.vpn

import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.subscription2.SubscriptionRepository
import com.norviro.app.data.model.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The stored servers as the lists show them: [servers] each with its last measured ping, [ping]
 * the last measured ping by server id (-1: no answer).
 */
class ServerSelector(private val prefs: AppPreferences, private val repository: SubscriptionRepository, scope: CoroutineScope) {
    private val stored = MutableStateFlow<List<Server>>(emptyList())
    private val pings = MutableStateFlow<Map<String, Long>>(emptyMap())
    val servers: StateFlow<List<Server>> = stored.asStateFlow()
    val ping: StateFlow<Map<String, Long>> = pings.asStateFlow()

    init {
        // Each change of the stored servers (cached_servers, which every subscription refresh writes) reloads them.
        scope.launch { prefs.cachedServersFlow.distinctUntilChanged().collect { refresh() } }
    }

    /** The selected server (last_selected_server_id) among [servers]; null while none is. */
    val selectedServer: Flow<Server?> = combine(servers, prefs.lastSelectedServerIdFlow) { list, id -> list.firstOrNull { it.id == id } }

    /** Loads the stored servers unless they are loaded already. */
    suspend fun waitForState() {
        if (stored.value.isEmpty()) refresh()
    }

    /** Reloads the stored servers; pings measured before are kept by server id. */
    suspend fun refresh() {
        stored.value = withPings(repository.loadStoredServers())
    }

    /** Keeps the pings of [measured] and shows them on the servers. */
    fun publish(measured: List<Server>) {
        pings.update { it + measured.associate { server -> server.id to server.pingMs } }
        stored.update { withPings(it) }
    }

    fun withPings(list: List<Server>): List<Server> =
        list.map { server -> pings.value[server.id]?.let { server.copy(pingMs = it) } ?: server }

    suspend fun saveSelectedServer(server: Server) {
        prefs.appContext.dataStore.edit { it[AppPreferences.lastSelectedServerIdKey] = server.id }
    }
}
