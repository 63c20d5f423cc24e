package app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.norviro.app.MainActivity

// Drops the pending access key, then returns to "main" when logged in or steps back otherwise.
class StartNavAction(
    private val activity: MainActivity,
    private val navigator: NavHostController,
    private val loggedIn: State<Boolean>,
) : () -> Unit {

    override fun invoke() {

        // Cleared before navigating so a later NavGraph composition no longer picks
        // "auth/enter_key" as its start destination.
        activity.accessKey = null

        if (loggedIn.value) {

            if (!navigator.popBackStack("main", false, false)) {
                navigator.navigate("main", NavigateActionLambdaKt.clearBackStack)
            }

        } else {

            navigator.popBackStack()
        }
    }
}
