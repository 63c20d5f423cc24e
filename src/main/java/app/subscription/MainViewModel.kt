/*
 * Holds the settings screen state. It takes the settings store, device id provider and
 * subscription refresher from ServiceLocator, and keeps a mutable uiState that it also exposes
 * read-only. The jobs in this package read these fields and update uiState.
 */
package app.subscription

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.prefs.AppPreferences
import app.session.DeviceIdProvider
import app.vpn.SubscriptionRefresher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val settingsStore: AppPreferences = ServiceLocator.settingsStore(application.applicationContext)
    val deviceIdProvider: DeviceIdProvider = ServiceLocator.deviceIdProvider(application.applicationContext)
    val subscriptionRepository: SubscriptionRefresher = ServiceLocator.subscriptionRepository(application.applicationContext)
    /**
     * This is the starting state before any collector emits. The arguments are positional, so
     * their order must match the SettingsUiState constructor.
     */
    val uiState: MutableStateFlow<SettingsUiState> = MutableStateFlow(SettingsUiState("", "", "", "1.0.0-standalone", 1, "v1.10.7", "v2.6.0", false, null, 4282247840L))
    val readOnlyUiState: StateFlow<SettingsUiState> = uiState.asStateFlow()

    init {
        // Each of the four coroutines runs independently, and all of them are cancelled with
        // viewModelScope when the view model is cleared.
        viewModelScope.launch { LoadHwidCoroutine(this@MainViewModel)() }
        viewModelScope.launch { CollectAccessKeyCoroutine(this@MainViewModel)() }
        viewModelScope.launch { CollectSubscriptionUrlCoroutine(this@MainViewModel)() }
        viewModelScope.launch { ObserveAccentColorJob(this@MainViewModel).execute() }
    }
}
