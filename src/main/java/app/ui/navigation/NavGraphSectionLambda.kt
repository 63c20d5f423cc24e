/*
 * Supplies the bodies for the ping, routing, app-picker, email-entry and connection-error
 * destinations, each returned by a factory that captures one controller. Every returned lambda
 * creates its NavigationCallback objects inside the composable body, so fresh instances are built
 * whenever that body recomposes, and none of them reads the back-stack entry it receives.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.session2.NavigationCallback
import app.subscription.ui.EnterEmailScreen
import B1.ConnectionErrorScreen
import ping.PingScreen
import routing.AppPickerScreen
import routing.routingScreen

/**
 * Every callback here is a NavigationCallback over the same navController, built with a different
 * integer per call site.
 */
object NavGraphSectionLambdaKt {
    /**
     * PingScreen gets only a back handler, built with 6.
     */
    fun pingScreenContent(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            PingScreen(
                onBack = NavigationCallback(navController, 6),
            )
        }

    /**
     * routingScreen takes two handlers over the same controller that differ only by their
     * integers: 7 for onOpenPro and 8 for onOpenAppPicker.
     */
    fun routingScreenContent(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            routingScreen(
                onOpenPro = NavigationCallback(navController, 7),
                onOpenAppPicker = NavigationCallback(navController, 8),
            )
        }

    /**
     * AppPickerScreen exposes only a back handler, built with 9.
     */
    fun appPickerScreenContent(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            AppPickerScreen(
                onBack = NavigationCallback(navController, 9),
            )
        }

    /**
     * onBack and onSuccess are distinct NavigationCallback instances (14 and 15) over one controller.
     */
    fun enterEmailScreenContent(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            EnterEmailScreen(
                onBack = NavigationCallback(navController, 14),
                onSupport = NavigationCallback(navController, 15),
            )
        }

    /**
     * ConnectionErrorScreen's only hook is its support click, built with 16. The 16 in
     * MainNavigationBarLambda is an argument to CallbackLambda, a different type, so the two do
     * not refer to one handler.
     */
    fun connectionErrorScreenContent(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            ConnectionErrorScreen(
                onSupportClick = NavigationCallback(navController, 16),
            )
        }
}
