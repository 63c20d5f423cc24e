/*
 * Packs many unrelated Compose and navigation callbacks into one function object: the constructor
 * stores an integer selector plus two untyped captures, and invoke casts those captures to
 * whatever types the chosen branch expects. Callers must pair each id with label and action values
 * of matching types, or the casts throw ClassCastException only when the lambda is invoked. The
 * branches cover paired boolean toggles, lifecycle registration inside disposable effects, lazy
 * list population, server selection, install progress, handler cleanup, navigation options and key
 * entry. Each call reads only its own captures and argument.
 */
package app.subscription.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.norviro.app.MainActivity
import com.norviro.app.data.model.Server
import connection.UpdateDownloadProgress
import update.UpdateOffer
import androidx.navigation.NavGraph.Companion.findStartDestination
import handler.HandlerContext
import app.install.InstallViewModel
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import lifecycleobserver.LifecycleObserverAdapter
import app.ui.navigation.NavigateActionLambdaKt
import androidx.navigation.NavHostController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavOptionsBuilder
import app.navigation2.NavDisposable
import app.navigation2.NavigationListener
import androidx.navigation.NavDestination.Companion.hierarchy
import routing.AppFilter
import routing.RoutingUiState
import routing.RoutingViewModel
import routing.LazyItemKeyFactory
import routing.AppListItemContent
import app.interop.RemoveCallbackRunnable
import app.servers.ui.selectServer
import app.servers.ui.ServerActionHandler
import app.servers.ui.ServersViewModel
import app.queue.NavHostLambda as SupportItemContent
import app.queue.SupportViewModel
import app.home.DisposableEffectResult
import app.home.HomeViewModel

// Shared one-argument lambda; id selects which behaviour invoke runs.
class ServerScreenActions(
    @JvmField val id: Int,
    @JvmField val label: Any?,
    @JvmField val action: Any?
) : Lambda<Any?>(1), (Any?) -> Any? {

    /**
     * Builds the id 11 variant, which falls to the else branch: the state becomes label and the
     * callback becomes action.
     */
    constructor(callback: Function0<*>, state: MutableState<*>) : this(11, state, callback)

    override fun invoke(item: Any?): Any? {
        val action = this.action
        val label = this.label
        when (id) {
            0 -> {
                val value = item as Boolean
                val labelState = label as MutableState<Boolean>
                // The argument is written to label and its negation to action, so the two states
                // end up opposite; passing true leaves label true and action false.
                labelState.value = value
                val actionState = action as MutableState<Boolean>
                actionState.value = value.not()
                return Unit
            }
            1 -> {
                item as DisposableEffectScope
                val adapter = LifecycleObserverAdapter(action as HomeViewModel, 1)
                val lifecycle = label as LifecycleOwner
                // Registration happens when the effect starts, and both the owner and the adapter
                // are handed to the returned result object.
                lifecycle.lifecycle.addObserver(adapter)
                return DisposableEffectResult(0, lifecycle, adapter)
            }
            2 -> {
                val scope = item as LazyListScope
                val state = label as State<*>
                val value = state.value as RoutingUiState
                // Both filters run lazily over the sequence and are materialised once by toList,
                // so the count, key and content lookups all index the same list.
                val list = value.installedApps.asSequence()
                    .filter(AppFilter(value, 0))
                    .filter(AppFilter(value, 1))
                    .toList()
                scope.items(
                    list.size,
                    LazyItemKeyFactory(list, 0),
                    LazyItemKeyFactory(list, 1),
                ) { index -> AppListItemContent(list, state, action as RoutingViewModel)(this, index) }
                return Unit
            }
            3 -> {
                val server = item as Server
                val viewModel = action as ServersViewModel
                val activity = label as MainActivity?
                if (activity != null) {
                    activity.runAction(ServerActionHandler(viewModel, server, 1))
                } else {
                    viewModel.viewModelScope.launch { selectServer(viewModel, server) }
                }
                return Unit
            }
            4 -> {
                val subscriptions = item as LazyListScope
                // The state is read once per call, so the item count and keys come from one
                // snapshot of the list.
                val data = (label as State<*>).value as List<*>
                subscriptions.items(
                    data.size,
                    LazyItemKeyFactory(data, 4),
                    LazyItemKeyFactory(data, 5),
                ) { index -> SupportItemContent(0, data, action as SupportViewModel)(this, index) }
                return Unit
            }
            5 -> {
                // toInt truncates the incoming number, so a progress value of 42.9 is stored as 42
                // alongside the offer's id.
                val it = (item as Number).toInt()
                val viewModel = label as InstallViewModel
                val request = UpdateDownloadProgress((action as UpdateOffer).id, it)
                viewModel.installState.value = request
                return Unit
            }
            6 -> {
                item as Throwable?
                (label as HandlerContext).handler.removeCallbacks(action as RemoveCallbackRunnable)
                return Unit
            }
            7 -> {
                val navOptionsBuilder = item as NavOptionsBuilder
                // Zero enter and exit animation ids switch off transition animations for this
                // navigation.
                navOptionsBuilder.anim { enter = 0; exit = 0 }
                val navDestination = label as NavDestination
                if (navDestination is NavGraph) {
                    // Switching to a graph outside the current hierarchy pops up to the start destination
                    val navigator = action as NavHostController
                    // An empty back stack gives a null parent, which no member of the hierarchy
                    // equals, so the popUpTo below is applied in that case.
                    val currentParent = navigator.currentBackStack.value.lastOrNull()?.destination?.parent
                    if (navDestination.hierarchy.none { it == currentParent }) {
                        navOptionsBuilder.popUpTo(navigator.graph.findStartDestination().id, NavigateActionLambdaKt.saveStateOnPopUp)
                    }
                }
                return Unit
            }
            8 -> {
                item as DisposableEffectScope
                val navigator = label as NavHostController
                val owner = action as LifecycleOwner
                // Binds the controller to the given owner's lifecycle; the NavDisposable is what
                // the effect runs when it leaves composition.
                navigator.setLifecycleOwner(owner)
                return NavDisposable()
            }
            9 -> {
                item as DisposableEffectScope
                return DisposableEffectResult(2, label as State<*>, action as NavigationListener)
            }
            10 -> {
                val it3 = item as String
                val target = label as MainActivity
                // The key is stored on the activity before navigate is called, so it is already
                // set when the key-entry route is requested.
                target.accessKey = it3
                val obj5 = action as NavHostController
                obj5.navigate("auth/enter_key", NavigateActionLambdaKt.popUpToQrScan)
                return Unit
            }
            else -> {
                (item as Number).toFloat()
                val action2 = label as MutableState<Boolean>
                // The callback fires only while the boolean state reads false; a true state
                // suppresses it entirely.
                if (!action2.value) {
                    (action as Function0<*>).invoke()
                }
                return Unit
            }
        }
    }
}
