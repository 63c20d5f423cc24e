package app.home

class SubscriptionCollectContinuation(
    private val viewModel: HomeViewModel,
) {

    suspend fun run() {
        // Suspends while selectedServer keeps emitting; every value reaches HomeCollector tagged
        // 1.
        viewModel.serverRepository.selectedServer.collect(HomeCollector(viewModel, 1))
    }
}
