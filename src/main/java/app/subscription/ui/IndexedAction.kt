package app.subscription.ui

import androidx.navigation.NavHostController
import app.ui.navigation.NavigateActionLambdaKt
import com.norviro.app.MainActivity
import com.norviro.app.data.model.Server

/** The servers list's row click (tap on a server); its argument is the tapped server. */
typealias ServerClickHandler = (Server) -> Any?

/**
 * A no-argument action picked by [kind]: 6 hands [second] (a server) to [first] (the list's click
 * handler); 18 ends the sign-in: the pending key is used up and main replaces the auth screens.
 */
class IndexedAction(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            6 -> (first as ServerClickHandler)(second as Server)
            else -> {
                (first as MainActivity).accessKey = null
                (second as NavHostController).navigate("main", NavigateActionLambdaKt.clearBackStack)
            }
        }
    }
}
