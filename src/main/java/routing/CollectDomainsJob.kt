/*
 * Feeds every emitted domains value from the store into a kind-0 collector.
 */
package routing

suspend fun CollectDomainsJob(viewModel: RoutingViewModel) {
    viewModel.settingsStore.domains.collect(CollectorFunction(viewModel, 0))
}
