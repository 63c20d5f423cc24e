@file:JvmName("SettingsStore")

package app.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore: `context.dataStore` in Kotlin, `SettingsStore.getDataStore2(context)` in Java. */
@get:JvmName("getDataStore2")
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
