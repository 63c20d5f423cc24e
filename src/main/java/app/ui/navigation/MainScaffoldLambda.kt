/*
 * Supplies the main scaffold's body. It wraps an inner NavHost in a Box padded by the scaffold's
 * inner padding, so screens are not drawn under the bars, and builds that host's graph with
 * NavGraphLambda.
 */
package app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import app.navigation.NavGraphLambda
import com.norviro.app.MainActivity

object MainScaffoldLambdaKt {
    /**
     * Takes two controllers. navController drives the nested host, while rootNavController is only
     * handed on to the graph builder, together with the activity and the integer 3.
     */
    fun scaffoldContent(
        navController: NavHostController,
        activity: MainActivity,
        rootNavController: NavHostController,
    ): @Composable (PaddingValues) -> Unit =
        { innerPadding: PaddingValues ->
            Box(modifier = Modifier.padding(innerPadding)) {
                // The start route "main/home" must be a destination the builder registers, or
                // NavHost fails when it is first composed.
                NavHost(
                    navController = navController,
                    startDestination = "main/home",
                    modifier = Modifier.fillMaxSize(),
                    builder = { NavGraphLambda(activity, navController, rootNavController, 3)(this) },
                )
            }
        }
}
