/*
 * Behaves as a one-argument function object whose `kind` picks the behavior and whose three fields
 * are cast to different types in each branch. Kind 0 attaches a back-press callback for a
 * lifecycle owner and returns a dispose effect. Kind 1 hands an element to its handler and reports
 * any failure. Kind 2 appends a dialog back stack entry and returns a `DialogEntryEffect` for it.
 * Any other kind registers the main-section routes, and only this branch reads the `invoke`
 * argument.
 */
package app.navigation

import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LifecycleOwner
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import app.coroutines.CoroutineExceptions
import app.coroutines.internal.UndeliveredElements
import app.effects.DisposeEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.DialogNavigator
import androidx.navigation.compose.composable
import app.navigation2.compose.DialogEntryEffect
import app.queue.NavHostLambda as QueueNavHostLambda
import app.servers.ui.ServersScreen
import app.ui.navigation.ComposableSingletonLambdaKt
import app.ui.navigation.NavGraphComposableLambdaKt
import app.ui.navigation.NavGraphSectionLambdaKt
import com.norviro.app.MainActivity
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

class NavGraphLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Lambda<Any?>(1), (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?): Any? = when (kind) {
        0 -> {
            val dispatcher = first as OnBackPressedDispatcher
            val lifecycleOwner = second as LifecycleOwner
            val callback = third as OnBackPressedCallback
            // Registering with a `LifecycleOwner` ties the callback to that owner's lifecycle, so
            // it is removed when the owner is destroyed.
            dispatcher.addCallback(lifecycleOwner, callback)
            DisposeEffect(callback, 3)
        }
        1 -> {
            // Hands the element to its undelivered-element handler and reports a failure in the given context
            val exception = UndeliveredElements.callCatching(first as (Any?) -> Unit, second, null)
            if (exception != null) {
                CoroutineExceptions.handle(third as CoroutineContext, exception)
            }
            Unit
        }
        2 -> {
            val list = first as SnapshotStateList<NavBackStackEntry>
            val entry = second as NavBackStackEntry
            // The entry is added before the effect is built, so the effect receives a list that
            // already holds it.
            list.add(entry)
            DialogEntryEffect(third as DialogNavigator, entry, list)
        }
        else -> {
            // If the argument is not a `NavGraphBuilder`, this cast throws `ClassCastException`.
            val navHost = scope as NavGraphBuilder
            val activity = first as MainActivity
            val navigator = second as NavHostController

            navHost.composable("main/home", content = NavGraphComposableLambdaKt.homeScreenContent(activity, navigator))
            navHost.composable("main/servers") { ServersScreen(activity) }

            val supportScreen = ComposableSingletonLambdaKt.supportScreenContent
            navHost.composable("main/support", content = supportScreen)

            val settingsCtx = third as NavHostController
            // The settings content is built inside the composable from a queue-package lambda.
            // That lambda is given kind 2, the third field as a `NavHostController` and
            // `navigator`, and is then invoked with the composable scope and its back stack entry.
            navHost.composable("main/settings") { QueueNavHostLambda(2, settingsCtx, navigator)(this, it) }

            // Each nested settings route builds its content from `navigator` alone.
            navHost.composable("main/settings/ping", content = NavGraphSectionLambdaKt.pingScreenContent(navigator))
            navHost.composable("main/settings/routing", content = NavGraphSectionLambdaKt.routingScreenContent(navigator))
            navHost.composable("main/settings/routing/apps", content = NavGraphSectionLambdaKt.appPickerScreenContent(navigator))

            Unit
        }
    }
}
