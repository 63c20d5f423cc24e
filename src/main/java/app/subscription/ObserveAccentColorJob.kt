package app.subscription

class ObserveAccentColorJob(private val viewModel: MainViewModel) {
    suspend fun execute() {
        // Suspends for as long as accentColorFlow keeps emitting, handing each value to
        // SettingsCollector.
        viewModel.settingsStore.accentColorFlow.collect(SettingsCollector(viewModel, 2))
    }
}
