package app.subscription.ui

import androidx.datastore.preferences.core.Preferences
import app.prefs.AppPreferences
import com.norviro.app.data.model.SubscriptionStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * The collector SlotFlow and FlowAdapter put in front of their downstream: each value is mapped by
 * [index] and handed on. Index 0 (FlowAdapter) maps a String to "is not blank"; indices 1–25 pick
 * one key out of the stored Preferences. Lists are kept one entry per line.
 *
 * | slot (AppPreferences.slotNFlow) | index | key                     | value (when absent)        | callers' names                         |
 * |---|---|---|---|---|
 * | 9  | 1  | accent_color            | Long? (null)               | SettingsCollector(vm, 2)               |
 * | 0  | 2  | used_bytes              | Long (0)                   | Home usedBytes                         |
 * | 1  | 3  | total_bytes             | Long (0)                   | Home totalBytes                        |
 * | 2  | 4  | expire_at               | Long, epoch seconds (0)    | Home expireAt                          |
 * | 3  | 5  | subscription_status     | SubscriptionStatus (ACTIVE)| Home status                            |
 * | 4  | 6  | subscription_message    | String ("")                | Home message                           |
 * | 5  | 7  | access_key              | String ("")                | slot5Flow, settings usageFlow          |
 * | 6  | 8  | favorite_servers        | Set<String> of server ids  | favoritesFlow                          |
 * | 7  | 9  | support_messages        | String ("")                | support history                        |
 * | 8  | 10 | support_update_offset   | Long (0)                   | support poll offset                    |
 * | 18 | 11 | hwid                    | String ("")                | storedHwid                             |
 * | 10 | 12 | last_fetch_at           | Long, epoch seconds (0)    | Home lastFetchAt                       |
 * | 11 | 13 | bypass_ru               | Boolean ("true" → true)    | routing settings                       |
 * | 12 | 14 | bypass_domains          | List<String>               | routing domains                        |
 * | 13 | 15 | bypass_ips              | List<String>               | routing ips                            |
 * | 14 | 16 | bypass_apps             | Set<String> of packages    | routing apps                           |
 * | 15 | 17 | ping_method             | String ("")                | ping method                            |
 * | 16 | 18 | ping_target             | String ("")                | ping target                            |
 * | 17 | 19 | sort_by_ping            | Boolean ("true" → true)    | listSortModeFlow                       |
 * | 19 | 20 | happ_install_id         | String ("")                | installIdFlow                          |
 * | 20 | 21 | subscription_url        | String ("")                | subscriptionUrlFlow, settings statusFlow |
 * | 21 | 22 | cached_servers          | String ("", ServerJsonCodec)| serversFlow                           |
 * | 22 | 23 | vendor_id               | String ("")                | Home title                             |
 * | 23 | 24 | last_selected_server_id | String ("")                | selected server                        |
 * | 24 | 25 | selected_country        | String ("")                | selected country                       |
 *
 * Any other index hands the value on unchanged.
 */
class IndexedCollector(
    private val downstream: FlowCollector<*>,
    private val index: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        (downstream as FlowCollector<Any?>).emit(map(value))
    }

    private fun map(value: Any?): Any? {
        if (index == 0) return (value as String).isNotBlank()
        if (index !in 1..25) return value
        val prefs = value as Preferences
        return when (index) {
            1 -> prefs[AppPreferences.accentColorKey]
            2 -> prefs[AppPreferences.usedBytesKey] ?: 0L
            3 -> prefs[AppPreferences.totalBytesKey] ?: 0L
            4 -> prefs[AppPreferences.expireAtKey] ?: 0L
            5 -> SubscriptionStatus.entries.firstOrNull { it.name == prefs[AppPreferences.subscriptionStatusKey] }
                ?: SubscriptionStatus.ACTIVE
            6 -> prefs[AppPreferences.subscriptionMessageKey].orEmpty()
            7 -> prefs[AppPreferences.accessKey].orEmpty()
            8 -> lines(prefs[AppPreferences.favoriteServersKey]).toSet()
            9 -> prefs[AppPreferences.supportMessagesKey].orEmpty()
            10 -> prefs[AppPreferences.supportUpdateOffsetKey] ?: 0L
            11 -> prefs[AppPreferences.hwidKey].orEmpty()
            12 -> prefs[AppPreferences.lastFetchAtKey] ?: 0L
            13 -> prefs[AppPreferences.bypassRuKey].toBoolean()
            14 -> lines(prefs[AppPreferences.bypassDomainsKey])
            15 -> lines(prefs[AppPreferences.bypassIpsKey])
            16 -> lines(prefs[AppPreferences.bypassAppsKey]).toSet()
            17 -> prefs[AppPreferences.pingMethodKey].orEmpty()
            18 -> prefs[AppPreferences.pingTargetKey].orEmpty()
            19 -> prefs[AppPreferences.sortByPingKey].toBoolean()
            20 -> prefs[AppPreferences.happInstallIdKey].orEmpty()
            21 -> prefs[AppPreferences.subscriptionUrlKey].orEmpty()
            22 -> prefs[AppPreferences.cachedServersKey].orEmpty()
            23 -> prefs[AppPreferences.vendorIdKey].orEmpty()
            24 -> prefs[AppPreferences.lastSelectedServerIdKey].orEmpty()
            else -> prefs[AppPreferences.selectedCountryKey].orEmpty()
        }
    }

    private fun lines(text: String?): List<String> = text.orEmpty().lines().filter { it.isNotBlank() }
}
