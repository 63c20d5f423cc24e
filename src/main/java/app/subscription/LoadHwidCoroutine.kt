package app.subscription

import kotlinx.coroutines.flow.update

/**
 * Fetches the hardware id and stores it in the settings UI state.
 */
class LoadHwidCoroutine(
    private val viewModel: MainViewModel
) {
    public suspend operator fun invoke() {
        val hwid = viewModel.deviceIdProvider.getOrCreateId()
        // update applies the lambda atomically, so concurrent field changes are not lost.
        viewModel.uiState.update { it.copy(hwid = hwid) }
    }
}
