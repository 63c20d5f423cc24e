package routing

suspend fun CollectSettingsJob(viewModel: RoutingViewModel) {
    // Suspends until the settings flow completes, so launch it in its own coroutine.
    viewModel.settingsStore.settings.collect(CollectorFunction(viewModel, 3))
}
