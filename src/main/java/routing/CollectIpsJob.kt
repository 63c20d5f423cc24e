/*
 * Feeds every emitted IPs value from the store into a kind-1 collector.
 */
package routing

suspend fun CollectIpsJob(viewModel: RoutingViewModel) {
    viewModel.settingsStore.ips.collect(CollectorFunction(viewModel, 1))
}
