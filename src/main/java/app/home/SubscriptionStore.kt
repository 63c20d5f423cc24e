package app.home

import app.prefs.AppPreferences
import com.norviro.app.data.model.SubscriptionStatus
import kotlinx.coroutines.flow.Flow

/** The stored subscription header: provider title, traffic, expiry, last fetch, status and its message. */
@Suppress("UNCHECKED_CAST")
class SubscriptionStore(prefs: AppPreferences) {
    val title: Flow<String> = prefs.slot22Flow as Flow<String>
    val usedBytes: Flow<Long> = prefs.slot0Flow as Flow<Long>
    val totalBytes: Flow<Long> = prefs.slot1Flow as Flow<Long>
    val expireAt: Flow<Long> = prefs.slot2Flow as Flow<Long>
    val lastFetchAt: Flow<Long> = prefs.slot10Flow as Flow<Long>
    val status: Flow<SubscriptionStatus> = prefs.slot3Flow as Flow<SubscriptionStatus>
    val message: Flow<String> = prefs.slot4Flow as Flow<String>
}
