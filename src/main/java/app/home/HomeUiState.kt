/*
 * Holds a snapshot of the home screen; the code here changes it only through copy inside
 * _uiState.update, so each change makes a new value.
 */
package app.home

import com.norviro.app.data.model.Server
import com.norviro.app.data.model.SubscriptionStatus
import app.ui.components.ConnectionState

/**
 * No field has a default, so every constructor call must give all fifteen.
 */
data class HomeUiState(
    val connectionState: ConnectionState,
    val currentServer: Server?,
    val servers: List<Server>,
    val selectedServerId: String?,
    val subscriptionTitle: String,
    val isPinging: Boolean,
    val isRefreshingSubscription: Boolean,
    val isAutoSelecting: Boolean,
    val errorMessage: String?,
    val subscriptionUsedBytes: Long,
    val subscriptionTotalBytes: Long,
    val subscriptionExpireAt: Long,
    val subscriptionStatus: SubscriptionStatus,
    val subscriptionMessage: String,
    val subscriptionLastFetchAt: Long
)
