package app.servers.ui

import com.norviro.app.data.model.Server
import navigation.NavHierarchy

/**
 * filtered is the displayed subset of servers; favorites and selectedServerId hold server ids.
 */
data class ServersUiState(
    val servers: List<Server>,
    val filtered: List<Server>,
    val selectedServerId: String?,
    val favorites: Set<String>,
    val isPinging: Boolean,
    val isAutoConnecting: Boolean,
    val isRefreshingSubscription: Boolean,
    val errorMessage: String?,
    val refreshNotice: NavHierarchy?,
    val search: String,
    val sortByPing: Boolean
)
