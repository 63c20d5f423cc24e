/*
 * Builds the root navigation. NavGraph takes MainViewModel from the current ViewModelStoreOwner,
 * picks a start route from the pending access key, the network state at first composition and the
 * logged-in flag, then lets NavHostLambda fill the NavHost graph. MainScaffold hosts the tabbed
 * area with its own nested controller, kept apart from the root controller it receives as
 * navigator.
 */
package app.ui.navigation

import android.net.ConnectivityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.navigation.NavHostLambda
import app.queue.ScreenContentLambda
import app.subscription.ui.MainViewModel
import com.norviro.app.MainActivity

    /**
     * Each tab pairs a route under the "main/" prefix with its visible label and icon.
     */
    val navItems = listOf(
        BottomTab("main/home", "Главная", Icons.Filled.Home),
        BottomTab("main/servers", "Страны", Icons.Filled.Public),
        BottomTab("main/support", "Поддержка", Icons.AutoMirrored.Filled.Chat),
        BottomTab("main/settings", "Настройки", Icons.Filled.Settings)
    )

    @Composable
    fun NavGraph(activity: MainActivity) {

        // Fails at once with an IllegalStateException when no owner is present, so the view model
        // below is always scoped to a real store.
        val owner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

        val viewModel: MainViewModel = viewModel(owner)

        // Kept as a State rather than a plain Boolean, so the graph builder can read the current
        // login flag instead of the one seen when the graph was built.
        val loggedIn = viewModel.hasKey.collectAsState()

        // Root controller, remembered across recompositions.
        val navController = rememberNavController()

        val context = LocalContext.current

        // Started without a network, the connection-error screen opens in place of welcome or main.
        val offline = remember { context.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null }

        // A pending access key opens the key entry screen first
        val startDestination = when {
            // Branches are checked in order. With a key pending and no network, the result is
            // still "auth/enter_key". For a logged-in user with no network, "error" wins over
            // "main".
            activity.accessKey != null -> "auth/enter_key"
            offline -> "error"
            loggedIn.value -> "main"
            else -> "auth/welcome"
        }

        // The same pending key is passed to the builder as routeArg alongside the chosen start
        // destination.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            builder = {
                NavHostLambda(
                    owner = navController,
                    context = context,
                    activity = activity,
                    routeArg = activity.accessKey,
                    state = loggedIn
                )(this)
            }
        )
    }

    /**
     * navigator is the root controller. It is handed to the content as rootNavController, next to
     * the inner tab controller.
     */
    @Composable
    fun MainScaffold(
        activity: MainActivity,
        navigator: NavHostController
    ) {

        // This second controller is separate from navigator, so tab switches keep their own back
        // stack.
        val navController = rememberNavController()

        Scaffold(

            bottomBar = {

                ScreenContentLambda(navController, 5)()
            },

            containerColor = MaterialTheme.colorScheme.background,

            content = MainScaffoldLambdaKt.scaffoldContent(

                navController = navController,

                activity = activity,

                rootNavController = navigator
            )

        )
    }
