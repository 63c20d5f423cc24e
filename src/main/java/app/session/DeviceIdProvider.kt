/*
 * Returns a persistent device identifier. If the value stored in preferences is present and not
 * blank, that value is used. Otherwise a new random UUID is written to the data store under
 * `hwidKey`. Either way the result is also kept in a volatile cache field.
 */
package app.session

import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import kotlinx.coroutines.flow.first
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

class DeviceIdProvider {
    @Volatile
    var cachedId: Any? = null

    val store: Any

    constructor(store: AppPreferences) {
        this.store = store
    }

    constructor() {
        store = CopyOnWriteArraySet<Any?>()
    }

    suspend fun getOrCreateId(): String {
        // `first()` suspends until the flow emits once and reads only that current value.
        val persisted = (store as AppPreferences).hwidFlow.first() as String?
        if (!persisted.isNullOrBlank()) {
            cachedId = persisted
            return persisted
        }
        // A blank stored value is replaced just like a missing one.
        val generated = UUID.randomUUID().toString()
        val preferences = store as AppPreferences
        preferences.appContext.dataStore.edit { prefs ->
            prefs[AppPreferences.hwidKey] = generated
        }
        cachedId = generated
        return generated
    }
}
