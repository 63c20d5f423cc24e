/*
 * Runs one subscription refresh, setting isRefreshingSubscription for the length of the suspending
 * repository call and showing an error only when the result is an Error.
 */
package app.home

import com.norviro.app.data.model.SubscriptionResult
import kotlinx.coroutines.flow.update

class SubscriptionResultContinuation(
    private val viewModel: HomeViewModel,
) {

    suspend fun run() {
        // Because errorMessage is cleared here, the fallback below normally keeps null.
        viewModel._uiState.update { it.copy(isRefreshingSubscription = true, errorMessage = null) }

        val result = viewModel.subscriptionRepository.refresh(null)

        // Keep the previous error unless the refresh itself failed
        viewModel._uiState.update {
            it.copy(
                isRefreshingSubscription = false,
                errorMessage = if (result is SubscriptionResult.Error) result.message else it.errorMessage,
            )
        }
    }
}
