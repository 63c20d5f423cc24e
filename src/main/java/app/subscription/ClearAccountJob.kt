/*
 * Removes the stored account data through a DataStore edit and then empties accessKey in uiState,
 * so the screen changes only after the write has finished.
 */
package app.subscription

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import app.prefs.ClearAccountLambda
import app.prefs.dataStore
import kotlinx.coroutines.flow.update

class ClearAccountJob(private val viewModel: MainViewModel) {
    suspend fun execute() {
        val context = viewModel.settingsStore.appContext
        context.dataStore.edit(ClearAccountLambda(2, null) as suspend (MutablePreferences) -> Unit)
        viewModel.uiState.update { it.copy(accessKey = "") }
    }
}
