// Stand-in for the onDispose result of navigation-compose's DialogHost (navigation-compose 2.8.5): the
// dialog entry leaves the list of dialogs to dispose.
package app.navigation2.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.DialogNavigator

class DialogEntryEffect(
    private val dialogNavigator: DialogNavigator,
    private val entry: NavBackStackEntry,
    private val dialogsToDispose: SnapshotStateList<NavBackStackEntry>,
) : DisposableEffectResult {
    override fun dispose() {
        dialogsToDispose.remove(entry)
    }
}
