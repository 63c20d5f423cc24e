package app.session2

import androidx.navigation.NavHostController

/** The key screen's "forgot the key" link (kind 13): the key recovery by e-mail. */
class EnterEmailNavigator(
    private val navController: NavHostController,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("auth/enter_email")
    }
}
