package app.prefs

import androidx.datastore.preferences.core.MutablePreferences

// Stores the chosen accent colour (SaveTimestampJob); accent_color is kept as a Long.
class TimestampEditLambda(private val timestamp: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPreferences.accentColorKey] = timestamp
    }
}
