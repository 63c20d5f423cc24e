package routing

import app.navigation.NavigationFlag
import app.subscription.ui.ActionLambda

class ToggleAction(
    val kind: Int,
    val flag: Boolean,
    val target: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // kind 0 passes the inverted flag. Other kinds store flag as given.
            0 -> (target as ActionLambda).invoke(!flag)
            else -> {
                val container = target as NavigationFlag
                // Stored before the callback runs, so the callback sees the new value.
                container.enabled = flag
                container.callback?.invoke()
            }
        }
    }
}
