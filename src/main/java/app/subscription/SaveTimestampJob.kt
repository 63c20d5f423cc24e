package app.subscription

import androidx.datastore.preferences.core.edit
import app.prefs.TimestampEditLambda
import app.prefs.dataStore

class SaveTimestampJob(
    private val viewModel: MainViewModel,
    private val timestamp: Long,
) {
    suspend fun execute() {
        // Suspends until the edit is written, and uiState is left unchanged.
        viewModel.settingsStore.appContext.dataStore.edit(TimestampEditLambda(timestamp))
    }
}
