package app.subscription

import app.prefs.statusFlow

class CollectStatusCoroutine(
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
        // Suspends while statusFlow emits; kind 1 tells SettingsFlowCollector which flow this is.
        viewModel.settingsStore.statusFlow.collect(SettingsFlowCollector(viewModel, 1))
    }
}
