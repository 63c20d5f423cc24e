package app.prefs

import androidx.datastore.preferences.core.MutablePreferences

// Stores the chosen accent colour (SaveAccentColorJob); accent_color is kept as a Long.
class AccentColorEditLambda(private val accentColor: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPreferences.accentColorKey] = accentColor
    }
}
