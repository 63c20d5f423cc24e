/*
 * Writes the given accent color into the app DataStore through AccentColorEditLambda. The call
 * suspends until the edit is done.
 */
package app.subscription

import androidx.datastore.preferences.core.edit
import app.prefs.AccentColorEditLambda
import app.prefs.dataStore

class SaveAccentColorJob(
    private val viewModel: MainViewModel,
    private val accentColor: Long,
) {
    suspend fun execute() {
        viewModel.settingsStore.appContext.dataStore.edit(AccentColorEditLambda(accentColor))
    }
}
