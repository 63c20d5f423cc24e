package routing

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Routing settings: bypass of Russian addresses, bypassed domains and IPs/CIDRs (added through
 * RoutingActionDispatcher kinds 0 and 1, which check them), and the bypassed apps picked from the
 * installed ones.
 */
class RoutingViewModel(application: Application) : AndroidViewModel(application) {
    val context: Context = application.applicationContext
    val settingsStore = RoutingSettingsStore(ServiceLocator.settingsStore(context))
    val uiState = MutableStateFlow(
        RoutingUiState(false, emptyList(), emptyList(), emptySet(), emptyList(), false, false, "", "", "", null)
    )

    init {
        viewModelScope.launch { CollectDomainsJob(this@RoutingViewModel) }
        viewModelScope.launch { CollectIpsJob(this@RoutingViewModel) }
        viewModelScope.launch { CollectAppsJob(this@RoutingViewModel) }
        viewModelScope.launch { CollectBypassRuJob(this@RoutingViewModel) }
    }

    fun setBypassRussia(enabled: Boolean) {
        viewModelScope.launch { settingsStore.setBypassRu(enabled) }
    }

    fun setDraftDomain(domain: String) = uiState.update { it.copy(draftDomain = domain) }

    /** Adds [domain] as the add button adds the draft. */
    fun addDomain(domain: String) {
        setDraftDomain(domain)
        RoutingActionDispatcher(0, this, RoutingViewModel::class.java, "addDomain", "addDomain()V", 0, 0)()
    }

    fun setDraftIp(ip: String) = uiState.update { it.copy(draftIp = ip) }

    /** Adds [ip] as the add button adds the draft. */
    fun addIp(ip: String) {
        setDraftIp(ip)
        RoutingActionDispatcher(0, this, RoutingViewModel::class.java, "addIp", "addIp()V", 0, 1)()
    }

    fun setAppsQuery(query: String) = uiState.update { it.copy(appsQuery = query) }

    /** Lists the installed apps again, system apps included when [showSystemApps]. */
    fun refreshApps(showSystemApps: Boolean) {
        uiState.update { it.copy(showSystemApps = showSystemApps, appsLoading = true) }
        viewModelScope.launch { InstalledAppsLoader(this@RoutingViewModel).run() }
    }

    /** Bypasses the app with [packageName], or stops bypassing it. */
    fun toggleApp(packageName: String) {
        val apps = uiState.value.bypassApps
        viewModelScope.launch { settingsStore.setBypassApps(if (packageName in apps) apps - packageName else apps + packageName) }
    }
}
