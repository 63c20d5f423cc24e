package app.home

import androidx.compose.runtime.MutableState

/** Toggles [state] for kinds 0 and 1, sets it for kinds 2 to 4 and clears it otherwise. */
class StateSetterAction(
    private val state: MutableState<Boolean>,
    private val kind: Int
) : () -> Unit {
    /**
     * Kinds 0 and 1 flip the value, so consecutive calls undo each other.
     */
    override operator fun invoke() {
        when (kind) {
            0, 1 -> state.value = !state.value
            2, 3, 4 -> state.value = true
            else -> state.value = false
        }
    }
}
