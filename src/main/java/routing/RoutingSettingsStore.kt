/*
 * Exposes the four routing settings as flows from AppPreferences and writes each one back with its
 * own DataStore edit, stored as text: the flag as "true" or "false", and lists and sets joined one
 * entry per line.
 */
package routing

import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import kotlinx.coroutines.flow.Flow

/**
 * The routing settings in the app's preferences (bypassRuFlow … bypassAppsFlow): bypass_ru as "true"/"false", the
 * bypassed domains, IPs/CIDRs and app packages one per line.
 */
@Suppress("UNCHECKED_CAST")
class RoutingSettingsStore(private val prefs: AppPreferences) {
    /**
     * These casts are unchecked and do not look at element types, so a flow emitting another type
     * fails only where a value is used.
     */
    val bypassRu: Flow<Boolean> = prefs.bypassRuFlow as Flow<Boolean>
    val domains: Flow<List<String>> = prefs.bypassDomainsFlow as Flow<List<String>>
    val ips: Flow<List<String>> = prefs.bypassIpsFlow as Flow<List<String>>
    val apps: Flow<Set<String>> = prefs.bypassAppsFlow as Flow<Set<String>>

    suspend fun setBypassRu(enabled: Boolean) {
        prefs.appContext.dataStore.edit { it[AppPreferences.bypassRuKey] = enabled.toString() }
    }

    suspend fun setBypassDomains(domains: List<String>) {
        // Each call replaces the whole entry with the given list, in its order.
        prefs.appContext.dataStore.edit { it[AppPreferences.bypassDomainsKey] = domains.joinToString("\n") }
    }

    suspend fun setBypassIps(ips: List<String>) {
        prefs.appContext.dataStore.edit { it[AppPreferences.bypassIpsKey] = ips.joinToString("\n") }
    }

    /**
     * Callers pass the full new set, as toggleApp does; lines follow the set's iteration order.
     */
    suspend fun setBypassApps(apps: Set<String>) {
        prefs.appContext.dataStore.edit { it[AppPreferences.bypassAppsKey] = apps.joinToString("\n") }
    }
}
