/*
 * Holds the server list screen state in uiState and exposes it read-only as state. Public actions
 * launch coroutines in viewModelScope that hand off to the job functions beside it, while
 * auto-select runs inline. At creation it starts a server refresh and collectors for servers,
 * pings, the saved selection, favourites and the ping sort flag. Any change to search, favourites
 * or sort goes through refilter, which rebuilds the shown list from the full servers list.
 */
package app.servers.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.api.VpnConnector
import app.di.ServiceLocator
import app.tasks.ServerHolder
import app.vpn.SelectedServer
import app.vpn.SelectionFailure
import com.norviro.app.data.model.Server
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import routing.ServerComparator

class ServersViewModel(application: Application) : AndroidViewModel(application) {

    internal val serverSelector = ServiceLocator.subscriptionServerSelector(application.applicationContext)
    internal val serverSync = ServerHolder(
        ServiceLocator.apiClient(application.applicationContext),
        ServiceLocator.subscriptionServerSelector(application.applicationContext),
        ServiceLocator.preferences(application.applicationContext)
    )
    internal val vpnConnector = VpnConnector(
        29,
        application.applicationContext.applicationContext,
        ServiceLocator.subscriptionServerSelector(application.applicationContext)
    )
    private val fastestServerPicker = ServiceLocator.vpnServerSelector(application.applicationContext)
    internal val subscriptionRepository = ServiceLocator.refresher(application.applicationContext)
    internal val settingsRepository = ServiceLocator.preferences(application.applicationContext)
    /**
     * Mutable state is internal so the job functions can update it. Screens read state instead.
     */
    internal val uiState = MutableStateFlow(ServersUiState())
    val state: StateFlow<ServersUiState> = uiState.asStateFlow()

    init {
        // Each starts as its own coroutine, so a slow refresh does not hold back the collectors.
        viewModelScope.launch { refreshServers(this@ServersViewModel) }
        viewModelScope.launch { ServerFlowCollector(this@ServersViewModel).run() }
        viewModelScope.launch { PingFlowCollector(this@ServersViewModel).run() }
        viewModelScope.launch { serverSelector.selectedServer.collect { server -> uiState.update { it.copy(selectedServerId = server?.id) } } }
        // Favourite and sort changes rerun refilter, so the shown list follows the saved
        // preference.
        viewModelScope.launch { settingsRepository.favoriteServersFlow.collect { favorites -> uiState.update { refilter(it.copy(favorites = favorites as Set<String>)) } } }
        viewModelScope.launch { settingsRepository.sortByPingFlow.collect { sortByPing -> uiState.update { refilter(it.copy(sortByPing = sortByPing as Boolean)) } } }
    }

    /**
     * Each of these actions returns the launched Job, so callers may wait on it or cancel it.
     */
    fun selectServer(server: Server) = viewModelScope.launch { selectServer(this@ServersViewModel, server) }

    fun checkSubscription() = viewModelScope.launch { checkSubscription(this@ServersViewModel) }

    fun refreshServers() = viewModelScope.launch { refreshServers(this@ServersViewModel) }

    fun toggleFavorite(server: Server) = viewModelScope.launch { toggleFavorite(this@ServersViewModel, server) }

    fun autoSelectServer() {
        // Ignores the call while an auto-select is already marked as in progress.
        if (uiState.value.isAutoConnecting) return

        viewModelScope.launch {
            uiState.update { it.copy(isAutoConnecting = true, errorMessage = null) }
            val result = fastestServerPicker.selectFastest()
            // The busy flag is cleared before connecting, so it covers only picking the fastest
            // server.
            uiState.update { it.copy(isAutoConnecting = false) }
            when (result) {
                is SelectedServer -> vpnConnector.connect(result.server)
                // Each selection failure sets its own fixed error message instead of connecting.
                SelectionFailure.NoServersAvailable ->
                    uiState.update { it.copy(errorMessage = "Нет доступных серверов. Обновите подписку.") }
                SelectionFailure.NoServersOutsideRussia ->
                    uiState.update {
                        it.copy(errorMessage = "В подписке нет серверов вне РФ. Выберите страну вручную.")
                    }
            }
        }
    }

    /**
     * The search text is stored and the list refiltered in one update.
     */
    fun search(query: String) = uiState.update { refilter(it.copy(search = query)) }

    /** [state] with the shown list rebuilt from its servers: searched, favourites first, by ping or by country. */
    internal fun refilter(state: ServersUiState): ServersUiState {
        // With sortByPing on, servers are ordered by ServerComparator(1) then ServerComparator(2),
        // and country ordering is turned off. With it off, the stored order goes on to country
        // ordering.
        val ordered = if (state.sortByPing) state.servers.sortedWith(ServerComparator(1).then(ServerComparator(2))) else state.servers
        return state.copy(filtered = filterServers(ordered, state.search, state.favorites, !state.sortByPing))
    }

    fun dismissRefreshNotice() {
        uiState.update { it.copy(refreshNotice = null) }
    }

    internal fun filterServers(
        servers: List<Server>,
        searchQuery: String,
        favorites: Set<String>,
        sortByCountry: Boolean
    ): List<Server> {
        // The query is trimmed and lowercased, so "  DE " matches any server whose display name,
        // country code or address contains "de". A blank query keeps every server, and afterwards
        // only the first server of each id is kept.
        val query = searchQuery.trim().lowercase()
        val filtered = if (query.isBlank()) {
            servers
        } else {
            servers.filter { server ->
                server.cleanDisplayName.lowercase().contains(query) ||
                    server.countryCode.lowercase().contains(query) ||
                    server.address.lowercase().contains(query)
            }
        }.distinctBy { it.id }

        val geographicallyOrdered = if (sortByCountry) {
            filtered.sortedWith(ServerComparator.countryThenNameOrder)
        } else {
            filtered
        }

        // Favourite ordering is applied last. Because sortedWith is stable, servers this
        // comparator treats as equal keep the country or ping order from the earlier steps.
        return geographicallyOrdered.sortedWith(ServerComparator.withFavorites(favorites))
    }
}
