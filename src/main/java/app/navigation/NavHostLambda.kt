package app.navigation

import android.content.Context
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import app.activity.ResultRegistry
import app.callbacks.StateCallback
import app.contract.ResultContract
import app.effects.DisposeEffect
import app.queue.NavHostLambda as QueueNavHostLambda
import app.session2.AppNavigator
import app.session2.NavBackStackEntry
import app.navigation2.NavHostScope
import app.result.CallbackAndContract
import app.result.RegistryLauncher
import app.servers.ui.ServerListComposables
import app.ui.navigation.NavGraphComposableLambda
import app.ui.navigation.NavGraphSectionLambda
import app.utils.composable
import com.norviro.app.MainActivity
import java.io.Serializable
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * The kind picks the behaviour, and the other fields are cast to different types for each kind, so
 * a field's meaning depends on the kind chosen.
 */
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
     * NavHostScope passed to invoke.
     */
    constructor(owner: AppNavigator?, context: Context?, activity: MainActivity?, routeArg: String?, state: State<*>?) : this(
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
            val callback = StateCallback(currentOnResult, 7)
            val registry = context as ResultRegistry
            val key = routeArg as String
            registry.registerKey(key)
            val keyToCallback = registry.keyToCallback
            val contract = activity as ResultContract
            keyToCallback.put(key, CallbackAndContract(callback, contract))
            val parsedPendingResults = registry.parsedPendingResults
            // A pending result is removed before the callback runs, so it is delivered at most
            // once even if this runs again for the same key.
            if (parsedPendingResults.containsKey(key)) {
                val parsedResult = parsedPendingResults.get(key)
                parsedPendingResults.remove(key)
                callback.onActivityResult(parsedResult)
            }
            val pendingResults = registry.pendingResults
            // Raw results wait in the Bundle unparsed, so they go through the contract's
            // parseResult together with their resultCode.
            val pendingResult = pendingResults.getParcelable<ActivityResult>(key)
            if (pendingResult != null) {
                pendingResults.remove(key)
                val resultCode = pendingResult.resultCode
                callback.onActivityResult(contract.parseResult(pendingResult.data, resultCode))
            }
            // The launcher is stored in the holder so later launches use this key and contract.
            val launcher = RegistryLauncher(registry, key, contract, 1)
            val holder = owner as LauncherHolder
            holder.launcher = launcher
            DisposeEffect(holder, 2)
        }
        1 -> {
            // Adds a restored entry to the back stack together with the saved entries up to it
            val entry = scope as NavBackStackEntry
            (owner as Ref.BooleanRef).element = true
            val entries = context as ArrayList<NavBackStackEntry>
            val index = entries.indexOf(entry)
            val restoredEntries: List<NavBackStackEntry>
            // Example: entries [a, b, c, d], lastIndex 1 and entry c at index 2 give subList(1, 3)
            // = [b, c], and lastIndex becomes 3. Each saved entry is passed only once. An entry
            // not in the list gets an empty list and leaves lastIndex unchanged.
            if (index != -1) {
                val lastIndex = routeArg as Ref.IntRef
                val start = lastIndex.element
                val end = index + 1
                // subList is a view over entries, so entries must not change structurally while
                // restoredEntries is in use.
                restoredEntries = entries.subList(start, end)
                lastIndex.element = end
            } else {
                restoredEntries = emptyList()
            }
            val destination = entry.destination
            (activity as AppNavigator).addEntryToBackStack(destination, state as Bundle, entry, restoredEntries)
            Unit
        }
        else -> {
            // The route strings are the keys used to navigate, so renaming one here breaks every
            // navigate call that uses the old name.
            val navHost = scope as NavHostScope
            val appContext = context as Context
            val navigator = owner as AppNavigator
            navHost.composable("auth/welcome", composableLambdaInstance(-1548104538, true, QueueNavHostLambda(3, navigator, appContext)))
            val mainActivity = activity as MainActivity
            navHost.composable("auth/qr_scan", composableLambdaInstance(2080694685, true, NavGraphComposableLambda(navigator, mainActivity)))
            navHost.composable("auth/enter_key", composableLambdaInstance(1186759774, true, ServerListComposables(routeArg as String, mainActivity, navigator, state as State<*>)))
            navHost.composable("auth/enter_email", composableLambdaInstance(292824863, true, NavGraphSectionLambda(navigator, 3)))
            navHost.composable("error", composableLambdaInstance(-601110048, true, NavGraphSectionLambda(navigator, 4)))
            navHost.composable("main", composableLambdaInstance(-1495044959, true, NavGraphComposableLambda(mainActivity, navigator, 2)))
            Unit
        }
    }
}
