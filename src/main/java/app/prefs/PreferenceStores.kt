package app.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit

// The stores callers make beside the stored flows.

suspend fun AppPreferences.setFavorites(ids: Set<String>) {
    appContext.dataStore.edit { it[AppPreferences.favoriteServersKey] = ids.joinToString("\n") }
}

/** Stores the key (or the link's token) the user signed in with. */
suspend fun AppPreferences.saveAccessKey(key: String) {
    appContext.dataStore.edit(SetAccessKeyLambda(key, null) as suspend (MutablePreferences) -> Unit)
}

/** Forgets a subscription link whose servers could not be loaded; the key saved for it stays. */
suspend fun AppPreferences.clearSubscription() {
    appContext.dataStore.edit { it.remove(AppPreferences.subscriptionUrlKey) }
}
