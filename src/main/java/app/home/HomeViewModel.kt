package app.home

import android.app.Application
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.api.VpnConnector
import app.di.ServiceLocator
import app.ui.components.ConnectionState
import app.vpn.SelectedServer
import app.vpn.SelectionFailure
import com.norviro.app.core.vpn.NorviRoService
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.SubscriptionResult
import com.norviro.app.data.model.SubscriptionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A new one after each disconnect, so what shows the selected server starts afresh. */
class AccessKeyCardUpdater

/**
 * Home: the subscription header from the stored subscription, the servers and the selected one,
 * and the connection state the VPN service broadcasts (ConnectionStatusReceiver).
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    val _uiState = MutableStateFlow(
        HomeUiState(ConnectionState.DISCONNECTED, null, emptyList(), null, "", false, false, false, null, 0, 0, 0, SubscriptionStatus.ACTIVE, "", 0)
    )
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    val accessKeyCardUpdater = MutableStateFlow(AccessKeyCardUpdater())
    val serverSelector = ServiceLocator.subscriptionServerSelector(context)
    val subscriptionStore = SubscriptionStore(ServiceLocator.preferences(context))
    val subscriptionRepository = ServiceLocator.subscriptionRepository(context)
    private val fastest = ServiceLocator.vpnServerSelector(context)
    private val vpn = VpnConnector(29, context, serverSelector)
    private val statusReceiver = ConnectionStatusReceiver(this)

    init {
        ContextCompat.registerReceiver(context, statusReceiver, IntentFilter(NorviRoService.ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
        viewModelScope.launch { WaitForStateContinuation(this@HomeViewModel).run() }
        viewModelScope.launch { ServersCollectContinuation(this@HomeViewModel).run() }
        viewModelScope.launch { SelectedServerCollectContinuation(this@HomeViewModel).run() }
        viewModelScope.launch { SubscriptionHeaderCollectContinuation(this@HomeViewModel, this).run() }
    }

    /** Fetches the subscription again ([url] null: the stored link); the header follows the store. */
    suspend fun refresh(url: String?): SubscriptionResult = subscriptionRepository.refresh(url)

    /** Refreshes the subscription, showing the progress and a failure. */
    fun refreshSubscriptionNow() {
        viewModelScope.launch { SubscriptionResultContinuation(this@HomeViewModel).run() }
    }

    /** Picks the fastest server and selects it; fails with the reason when there is none. */
    suspend fun autoSelectBestServer(): Result<Server> {
        _uiState.update { it.copy(isAutoSelecting = true, errorMessage = null) }
        val result = when (val selection = fastest.selectFastest()) {
            is SelectedServer -> Result.success(selection.server).also { select(selection.server) }
            SelectionFailure.NoServersAvailable -> Result.failure(IllegalStateException("Нет доступных серверов. Обновите подписку."))
            SelectionFailure.NoServersOutsideRussia -> Result.failure(IllegalStateException("В подписке нет серверов вне РФ. Выберите страну вручную."))
        }
        _uiState.update { it.copy(isAutoSelecting = false, errorMessage = result.exceptionOrNull()?.message) }
        return result
    }

    /** Makes [server] the selected one, at once in the state and in the store. */
    suspend fun select(server: Server) {
        _uiState.update { it.copy(currentServer = server, selectedServerId = server.id) }
        serverSelector.saveSelectedServer(server)
    }

    /** Connects the selected server (auto-selecting one when none is); the VPN permission is granted. */
    suspend fun connect() {
        val server = _uiState.value.currentServer ?: autoSelectBestServer().getOrNull() ?: return
        vpn.connect(server)
    }

    override fun onCleared() {
        context.unregisterReceiver(statusReceiver)
    }
}
