package app.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow

// The names callers give the slot flows (IndexedCollector's table says which key each slot reads)
// and the stores they call beside them.

@Suppress("UNCHECKED_CAST")
private fun <T> SlotFlow.typed(): Flow<T> = this as Flow<T>

/** access_key: settings shows it as the key. */
val AppPreferences.usageFlow: Flow<String> get() = slot5Flow.typed()

/** subscription_url: settings shows it as the link. */
val AppPreferences.statusFlow: Flow<String> get() = slot20Flow.typed()

val AppPreferences.subscriptionUrlFlow: Flow<String> get() = slot20Flow.typed()

/** favorite_servers: the ids of the servers marked as favourites. */
val AppPreferences.favoritesFlow: Flow<Set<String>> get() = slot6Flow.typed()

/** sort_by_ping: the server list is sorted by ping. */
val AppPreferences.listSortModeFlow: Flow<Boolean> get() = slot17Flow.typed()

suspend fun AppPreferences.setFavorites(ids: Set<String>) {
    appContext.dataStore.edit { it[AppPreferences.favoriteServersKey] = ids.joinToString("\n") }
}

/** Stores the key (or the link's token) the user signed in with. */
suspend fun AppPreferences.saveDisplayKey(key: String) {
    appContext.dataStore.edit(SetStringPrefLambda(key, null) as suspend (MutablePreferences) -> Unit)
}

/** Forgets a subscription link whose servers could not be loaded; the key saved for it stays. */
suspend fun AppPreferences.clearSubscription() {
    appContext.dataStore.edit { it.remove(AppPreferences.subscriptionUrlKey) }
}
