/*
 * One composable draws a single server row from the shared UI state. The other connects the
 * key-entry screen to navigation and to the activity-scoped view model.
 */
package app.servers.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.norviro.app.MainActivity
import com.norviro.app.data.model.Server

import androidx.navigation.NavHostController
import app.session2.EnterEmailNavigator
import app.subscription.ui.IndexedAction
import app.subscription.ui.ServerClickHandler
import app.subscription.ui.EnterKeyScreen
import app.ui.navigation.StartNavAction

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyItemScope.ServerListItem(
    server: Server, 
    uiState: State<ServersUiState>,
    actions: ServerClickHandler,
    viewModel: ServersViewModel
) {
    // Reading uiState here makes the row recompose when the favourites or the selected id change.
    val isFavorite = uiState.value.favorites.contains(server.id)
    val isSelected = server.id == uiState.value.selectedServerId
    // The click handler is remembered per actions/server pair, so it is rebuilt only when either
    // of them changes.
    val onClick = remember(actions, server) { IndexedAction(6, actions, server) }

    // Favourite toggling goes through ServerActionHandler case 0. animateItemPlacement animates
    // moved rows and relies on the id keys set in ServerListBuilder.
    return CountryRow(server, isFavorite, isSelected, onClick, 
        ServerActionHandler(viewModel, server, 0), Modifier.animateItemPlacement())
}

@Composable
fun EnterKeyRoute(
    route: String?,
    activity: MainActivity,
    navigator: NavHostController,
    state: State<*>
) {
    // A null route becomes an empty string. The state is cast without a check, so callers must
    // pass a State<Boolean>.
    return EnterKeyScreen(
        route ?: "",
        StartNavAction(activity, navigator, state as State<Boolean>),
        IndexedAction(18, activity, navigator),
        EnterEmailNavigator(navigator, 13),
        // NavGraph's view model (the activity's), so the switch to main does not cancel the sign-in.
        viewModel(activity)
    )
}
