package app.subscription


class CollectSubscriptionUrlCoroutine(
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
        // Suspends while subscriptionUrlFlow emits; kind 1 tells SettingsFlowCollector which flow this is.
        viewModel.settingsStore.subscriptionUrlFlow.collect(SettingsFlowCollector(viewModel, 1))
    }
}
