package ping

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.prefs.AppPreferences
import app.prefs.dataStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import net.galtator.DEFAULT_PING_TARGET
import net.galtator.PingMethod

/** The ping settings shown: how servers are pinged and the address a proxy ping asks. */
data class PingSettings(val method: PingMethod = PingMethod.PROXY_GET, val target: String = "")

/** Ping settings, kept in ping_method (the method's name) and ping_target (blank: the default, which the field shows as its hint). */
class PingViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val state = MutableStateFlow(PingSettings())
    val settings: StateFlow<PingSettings> = state.asStateFlow()

    /** Mirrors the stored settings until the screen stops it. */
    private val mirror: Job = viewModelScope.launch {
        val prefs = ServiceLocator.preferences(context)
        combine(prefs.pingMethodFlow, prefs.pingTargetFlow) { method, target ->
            PingSettings(
                PingMethod.entries.firstOrNull { it.name == method } ?: PingMethod.PROXY_GET,
                target as String,
            )
        }.collect { state.value = it }
    }

    // The shown settings follow the store, so they change once a choice is written.
    fun setMethod(method: PingMethod) {
        viewModelScope.launch { context.dataStore.edit { it[AppPreferences.pingMethodKey] = method.name } }
    }

    fun setTarget(target: String) {
        viewModelScope.launch { context.dataStore.edit { it[AppPreferences.pingTargetKey] = target } }
    }

    fun resetToDefault() = setTarget(DEFAULT_PING_TARGET)

    /** The screen is gone: stop following the stored settings. */
    fun stop() = mirror.cancel()
}
