/*
 * Fills a lazy list with one ServerListItem per server in the filtered list, which is read from
 * the UI state when the list is built.
 */
package app.servers.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

import app.subscription.ui.ServerClickHandler

class ServerListBuilder(
    private val uiState: State<ServersUiState>,
    private val actions: ServerClickHandler,
    private val viewModel: ServersViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val items = uiState.value.filtered
        // Server ids are the row keys, so they must be unique, because Compose rejects duplicate
        // keys; the content type is null for every row.
        scope.items(items.size, { index -> items[index].id }, { null }) { index ->
            ServerListItem(items[index], uiState, actions, viewModel)
        }
    }
}
