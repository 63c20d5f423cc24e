package settings

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.prefs.AppPreferences
import app.prefs.dataStore
import kotlinx.coroutines.launch

/** Stores the subscription link and the background refresh interval (hours) the user sets. */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext

    fun saveSubscriptionUrl(url: String) = viewModelScope.launch {
        context.dataStore.edit { it[AppPreferences.subscriptionUrlKey] = url }
    }

    fun saveRefreshInterval(hours: Long) = viewModelScope.launch {
        context.dataStore.edit { it[AppPreferences.updateIntervalHoursKey] = hours }
    }
}
