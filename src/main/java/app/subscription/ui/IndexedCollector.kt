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
 * | AppPreferences flow (SlotFlow variant) | index | key | value (when absent) |
 * |---|---|---|---|
 * | accentColorFlow (9) | 1 | accent_color | Long? (null) |
 * | usedBytesFlow (0) | 2 | used_bytes | Long (0) |
 * | totalBytesFlow (1) | 3 | total_bytes | Long (0) |
 * | expireAtFlow (2) | 4 | expire_at | Long, epoch seconds (0) |
 * | subscriptionStatusFlow (3) | 5 | subscription_status | SubscriptionStatus (ACTIVE) |
 * | subscriptionMessageFlow (4) | 6 | subscription_message | String ("") |
 * | accessKeyFlow (5) | 7 | access_key | String ("") |
 * | favoriteServersFlow (6) | 8 | favorite_servers | Set<String> of server ids |
 * | supportMessagesFlow (7) | 9 | support_messages | String ("") |
 * | supportUpdateOffsetFlow (8) | 10 | support_update_offset | Long (0) |
 * | hwidFlow (18) | 11 | hwid | String ("") |
 * | lastFetchAtFlow (10) | 12 | last_fetch_at | Long, epoch seconds (0) |
 * | bypassRuFlow (11) | 13 | bypass_ru | Boolean ("true" → true) |
 * | bypassDomainsFlow (12) | 14 | bypass_domains | List<String> |
 * | bypassIpsFlow (13) | 15 | bypass_ips | List<String> |
 * | bypassAppsFlow (14) | 16 | bypass_apps | Set<String> of packages |
 * | pingMethodFlow (15) | 17 | ping_method | String ("") |
 * | pingTargetFlow (16) | 18 | ping_target | String ("") |
 * | sortByPingFlow (17) | 19 | sort_by_ping | Boolean ("true" → true) |
 * | installIdFlow (19) | 20 | happ_install_id | String ("") |
 * | subscriptionUrlFlow (20) | 21 | subscription_url | String ("") |
 * | cachedServersFlow (21) | 22 | cached_servers | String ("", ServerJsonCodec) |
 * | vendorIdFlow (22) | 23 | vendor_id | String ("") |
 * | lastSelectedServerIdFlow (23) | 24 | last_selected_server_id | String ("") |
 * | selectedCountryFlow (24) | 25 | selected_country | String ("") |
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
