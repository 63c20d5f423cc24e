/*
 * Immutable snapshot of the servers screen that callers change with copy. Every field has a
 * default, so an empty state needs no arguments, and the list shows filtered, not servers.
 */
package app.servers.ui

import com.norviro.app.data.model.Server

data class ServersUiState(
    val servers: List<Server> = emptyList(),
    val filtered: List<Server> = emptyList(),
    val selectedServerId: String? = null,
    val favorites: Set<String> = emptySet(),
    val isPinging: Boolean = false,
    val isAutoConnecting: Boolean = false,
    val isRefreshingSubscription: Boolean = false,
    val errorMessage: String? = null,
    val refreshNotice: RefreshNotice? = null,
    val search: String = "",
    val sortByPing: Boolean = false
)
