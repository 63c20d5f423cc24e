package app.session2

import androidx.navigation.NavHostController
import androidx.navigation.NavGraph.Companion.findStartDestination
import app.queue.SupportUiState
import app.queue.openTelegram
import app.ui.navigation.NavigateActionLambdaKt

/**
 * The screens' navigation callbacks over one controller; [kind] is the call site: 3 log out
 * (root), 4/5 ping and routing settings, 7 routing's "Pro" (the support tab), 8 the app picker,
 * 10/11 welcome's key entry and QR sign-in, 15/16 online support (Telegram), 2 the servers tab;
 * the others step back.
 */
class NavigationCallback(
    private val navController: NavHostController,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> navController.navigate("main/servers") {
                popUpTo(navController.graph.findStartDestination().id, NavigateActionLambdaKt.saveStateOnPopUp)
                launchSingleTop = true
            }
            3 -> navController.navigate("auth/welcome", NavigateActionLambdaKt.clearBackStack)
            4 -> navController.navigate("main/settings/ping", NavigateActionLambdaKt.singleTop)
            5 -> navController.navigate("main/settings/routing", NavigateActionLambdaKt.singleTopSecond)
            7 -> navController.navigate("main/support") {
                popUpTo(navController.graph.findStartDestination().id, NavigateActionLambdaKt.saveStateOnPopUpSecond)
                launchSingleTop = true
            }
            8 -> navController.navigate("main/settings/routing/apps", NavigateActionLambdaKt.singleTopThird)
            10 -> navController.navigate("auth/enter_key")
            11 -> navController.navigate("auth/qr_scan")
            15, 16 -> openTelegram(navController.context, SupportUiState())
            else -> navController.popBackStack()
        }
    }
}
