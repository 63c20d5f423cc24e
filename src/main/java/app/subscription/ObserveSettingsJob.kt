package app.subscription

class ObserveSettingsJob(private val viewModel: MainViewModel) {
    suspend fun execute() {
        // Suspends for as long as slot9Flow keeps emitting, handing each value to
        // SettingsCollector.
        viewModel.settingsStore.slot9Flow.collect(SettingsCollector(viewModel, 2))
    }
}
