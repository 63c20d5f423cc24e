package app.subscription

import app.prefs.usageFlow

class CollectUsageCoroutine(
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
        // Suspends while usageFlow emits; kind 0 tells SettingsFlowCollector which flow this is.
        viewModel.settingsStore.usageFlow.collect(SettingsFlowCollector(viewModel, 0))
    }
}
