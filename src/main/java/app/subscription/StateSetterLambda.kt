package app.subscription

import androidx.compose.runtime.MutableState

/**
 * Writes each received value into [state].
 */
class StateSetterLambda<T>(
    private val state: MutableState<T>,
) : Function1<T, Unit> {
    /**
     * Writing state.value recomposes every composable that reads this state.
     */
    override operator fun invoke(value: T) {
        state.value = value
    }
}
