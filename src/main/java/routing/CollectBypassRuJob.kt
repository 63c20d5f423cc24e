package routing

suspend fun CollectBypassRuJob(viewModel: RoutingViewModel) {
    // Suspends until the bypassRu flow completes, so launch it in its own coroutine.
    viewModel.settingsStore.bypassRu.collect(CollectorFunction(viewModel, 3))
}
