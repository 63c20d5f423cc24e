/*
 * Presents AppPreferences' subscription fields as typed flows for the header collector. The casts
 * are unchecked, so a value of another type fails only where a collector uses it.
 */
package app.home

import app.prefs.AppPreferences
import com.norviro.app.data.model.SubscriptionStatus
import kotlinx.coroutines.flow.Flow

/** The stored subscription header: provider title, traffic, expiry, last fetch, status and its message. */
@Suppress("UNCHECKED_CAST")
class SubscriptionStore(prefs: AppPreferences) {
    /**
     * The title is read from vendorIdFlow.
     */
    val title: Flow<String> = prefs.vendorIdFlow as Flow<String>
    val usedBytes: Flow<Long> = prefs.usedBytesFlow as Flow<Long>
    val totalBytes: Flow<Long> = prefs.totalBytesFlow as Flow<Long>
    val expireAt: Flow<Long> = prefs.expireAtFlow as Flow<Long>
    val lastFetchAt: Flow<Long> = prefs.lastFetchAtFlow as Flow<Long>
    val status: Flow<SubscriptionStatus> = prefs.subscriptionStatusFlow as Flow<SubscriptionStatus>
    val message: Flow<String> = prefs.subscriptionMessageFlow as Flow<String>
}
