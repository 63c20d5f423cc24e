/*
 * Feeds every emitted apps value from the store into a kind-2 collector.
 */
package routing

suspend fun CollectAppsJob(viewModel: RoutingViewModel) {
    viewModel.settingsStore.apps.collect(CollectorFunction(viewModel, 2))
}
