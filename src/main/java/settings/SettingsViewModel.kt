package settings

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.prefs.AppPreferences
import app.prefs.dataStore
import com.norviro.app.worker.SubscriptionWorkerScheduler
import kotlinx.coroutines.launch

/** Stores the subscription link and the background refresh interval (hours) the user sets. */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext

    fun saveSubscriptionUrl(url: String) = viewModelScope.launch {
        context.dataStore.edit { it[AppPreferences.subscriptionUrlKey] = url }
    }

    /** Stores the interval and reschedules the background refresh with it. */
    fun saveRefreshInterval(hours: Long) = viewModelScope.launch {
        context.dataStore.edit { it[AppPreferences.updateIntervalHoursKey] = hours }
        SubscriptionWorkerScheduler(context).schedule(hours)
    }
}
