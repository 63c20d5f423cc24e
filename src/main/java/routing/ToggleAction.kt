package routing

import androidx.activity.OnBackPressedCallback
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
                val container = target as OnBackPressedCallback
                // The setter stores the flag before it tells the dispatcher, so the dispatcher sees
                // the new value.
                container.isEnabled = flag
            }
        }
    }
}
