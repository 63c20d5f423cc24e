/*
 * Requests a bind code on the IO dispatcher and writes the outcome into uiState. A failure sets an
 * error bind state. A success shows the code with its expiry and starts a countdown.
 */
package app.queue

import androidx.lifecycle.viewModelScope
import app.subscription2.BindCodeRequest
import app.subscription2.Failure
import app.subscription2.Success
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

class RequestBindCodeJob(private val repository: SupportViewModel) {

    suspend fun execute() {
        when (val result = withContext(Dispatchers.IO) { BindCodeRequest(repository.apiLayer).execute() }) {
            is Failure -> {
                repository.uiState.update { it.copy(bindState = BindState.Error(result.message)) }
            }

            is Success -> {
                val expiry = result.expiresAt
                // The remaining time is the expiry minus the current time in seconds, clamped at
                // zero. For example, an expiry of 1000 at a current time of 970 gives 30, and an
                // expiry already past gives 0.
                repository.uiState.update {
                    it.copy(
                        bindState = BindState.CodeShown,
                        bindCode = result.code,
                        bindCodeExpiresAt = expiry,
                        bindCodeRemainingSec = (expiry - System.currentTimeMillis() / 1000L).toInt()
                            .coerceAtLeast(0),
                    )
                }
                // Launching in viewModelScope lets execute return without waiting for the
                // countdown, and the countdown ends when that scope is cancelled.
                repository.viewModelScope.launch {
                    BindCodeCountdown(expiry, repository).execute()
                }
            }
        }
    }
}
