/*
 * Holds destination bodies for the home, QR-scan and main-scaffold routes. Each is a factory that
 * captures the activity and controller and returns the composable the graph registers. Callbacks
 * are NavigationCallback or ServerScreenActions instances, each built with an integer that differs
 * per call site, and they are created inside the composable body.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.home.HomeScreen
import app.session2.NavigationCallback
import app.subscription.ui.QrScanScreen
import app.subscription.ui.ServerScreenActions
import com.norviro.app.MainActivity

object NavGraphComposableLambdaKt {
    /**
     * HomeScreen gets the activity and a single NavigationCallback built with 2 over this
     * controller. The back-stack entry argument is unused.
     */
    fun homeScreenContent(
        activity: MainActivity,
        navController: NavHostController,
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            HomeScreen(activity, NavigationCallback(navController, 2))
        }

    /**
     * Both callbacks use this navController; only onScanned also receives the activity.
     */
    fun qrScanScreenContent(
        navController: NavHostController,
        activity: MainActivity,
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            QrScanScreen(
                onBack = NavigationCallback(navController, 12),
                onScanned = ServerScreenActions(10, activity, navController),
            )
        }

    /**
     * Renders the nested scaffold, passing the activity and this controller under the parameter
     * name navigator. The back-stack entry is ignored.
     */
    fun mainScaffoldContent(
        activity: MainActivity,
        navController: NavHostController,
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            MainScaffold(
                activity = activity,
                navigator = navController,
            )
        }
}
