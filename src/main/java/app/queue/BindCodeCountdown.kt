package app.queue

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Counts down the seconds left of the bind code that expires at [expiresAt] while it is shown. */
class BindCodeCountdown(private val expiresAt: Long, private val viewModel: SupportViewModel) {
    suspend fun execute() {
        while (true) {
            val state = viewModel.uiState.value
            // Another code, a reset or a binding ends this countdown.
            if (state.bindState !is BindState.CodeShown || state.bindCodeExpiresAt != expiresAt) return
            val remaining = (expiresAt - System.currentTimeMillis() / 1000L).toInt().coerceAtLeast(0)
            viewModel.uiState.update { it.copy(bindCodeRemainingSec = remaining) }
            if (remaining == 0) return
            delay(1000L)
        }
    }
}
