package app.subscription


class CollectAccessKeyCoroutine(
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
        // Suspends while accessKeyFlow emits; kind 0 tells SettingsFlowCollector which flow this is.
        viewModel.settingsStore.accessKeyFlow.collect(SettingsFlowCollector(viewModel, 0))
    }
}
