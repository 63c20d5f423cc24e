/*
 * Behaves as a one-argument function object whose `kind` selects the behavior and whose fields are
 * cast to different types in each branch. For example, `routeArg` is a key string for kind 0, an
 * `IntRef` cursor for kind 1 and an optional string for kind 2. Kind 0 registers an
 * activity-result launcher and keeps it in a `LauncherHolder`. Kind 1 runs once per restored back
 * stack entry and shares a saved-entry list and cursor across those calls. Kind 2 registers the
 * auth routes, the error route and the main route on the `NavGraphBuilder` it is invoked with.
 */
package app.navigation

import android.content.Context
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.activity.result.ActivityResultRegistry
import app.callbacks.StateCallback
import androidx.activity.result.contract.ActivityResultContract
import app.effects.DisposeEffect
import app.queue.NavHostLambda as QueueNavHostLambda
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.servers.ui.EnterKeyRoute
import app.ui.navigation.NavGraphComposableLambdaKt
import app.ui.navigation.NavGraphSectionLambdaKt
import com.norviro.app.MainActivity
import java.io.Serializable
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class NavHostLambda(
    val owner: Any?,
    val context: Any?,
    val routeArg: Serializable?,
    val activity: Any?,
    val state: Any?,
    val kind: Int
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * This constructor always builds kind 2, which registers the auth and main routes on the
     * NavGraphBuilder passed to invoke.
     */
    constructor(owner: NavHostController?, context: Context?, activity: MainActivity?, routeArg: String?, state: State<*>?) : this(
        owner = owner,
        context = context,
        routeArg = routeArg,
        activity = activity,
        state = state,
        kind = 2
    )

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?): Any? = when (kind) {
        0 -> {
            // Registers the callback under the key and delivers results that arrived before registration
            val currentOnResult = state as State<*>
            // The callback is given the `State` object itself, not a value read from it.
            val callback = StateCallback(currentOnResult, 7)
            val registry = context as ActivityResultRegistry
            val key = routeArg as String
            val contract = activity as ActivityResultContract<Any?, Any?>
            // register delivers a result that arrived before registration (parsed or raw) at
            // once. The launcher is stored in the holder so later launches use this key and
            // contract.
            val launcher = registry.register(key, contract, callback)
            val holder = owner as LauncherHolder
            holder.launcher = launcher
            // The returned effect gets the holder, so it reaches the launcher through the holder
            // rather than directly.
            DisposeEffect(holder, 2)
        }
        1 -> {
            // Adds a restored entry to the back stack together with the saved entries up to it
            val entry = scope as NavBackStackEntry
            (owner as Ref.BooleanRef).element = true
            val entries = context as ArrayList<NavBackStackEntry>
            val index = entries.indexOf(entry)
            val restoredEntries: List<NavBackStackEntry>
            // Entries must come in list order. For example, with saved entries [A, B, C, D] and a
            // cursor of 0, entry B (index 1) takes subList(0, 2) = [A, B] and moves the cursor to
            // 2. Entry D then takes [C, D] and moves it to 4. An entry whose index is below the
            // cursor makes `subList` throw `IllegalArgumentException`. The slice is a view backed
            // by `entries`, not a copy.
            if (index != -1) {
                val lastIndex = routeArg as Ref.IntRef
                val start = lastIndex.element
                val end = index + 1
                restoredEntries = entries.subList(start, end)
                lastIndex.element = end
            } else {
                // An entry that is not in the saved list restores nothing and leaves the cursor
                // unchanged.
                restoredEntries = emptyList()
            }
            val destination = entry.destination
            (activity as NavHostController).addEntryToBackStack(destination, state as Bundle, entry, restoredEntries)
            Unit
        }
        else -> {
            val navHost = scope as NavGraphBuilder
            val appContext = context as Context
            val navigator = owner as NavHostController
            // The welcome content is built on each composition from a queue-package lambda with
            // kind 3, `navigator` and `appContext`.
            navHost.composable("auth/welcome") { QueueNavHostLambda(3, navigator, appContext)(this, it) }
            val mainActivity = activity as MainActivity
            navHost.composable("auth/qr_scan", content = NavGraphComposableLambdaKt.qrScanScreenContent(navigator, mainActivity))
            // `routeArg` and `state` are cast inside the composable, so a wrong type fails only
            // when this route is shown.
            navHost.composable("auth/enter_key") { EnterKeyRoute(routeArg as String?, mainActivity, navigator, state as State<*>) }
            navHost.composable("auth/enter_email", content = NavGraphSectionLambdaKt.enterEmailScreenContent(navigator))
            navHost.composable("error", content = NavGraphSectionLambdaKt.connectionErrorScreenContent(navigator))
            navHost.composable("main", content = NavGraphComposableLambdaKt.mainScaffoldContent(mainActivity, navigator))
            Unit
        }
    }
}
