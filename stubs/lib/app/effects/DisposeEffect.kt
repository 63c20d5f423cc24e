// Stand-in for the onDispose results of activity-compose's rememberLauncherForActivityResult (kind 2:
// unregisters the launcher) and BackHandler (kind 3: removes the back callback) (activity-compose 1.9.3).
package app.effects

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.DisposableEffectResult
import app.navigation.LauncherHolder

class DisposeEffect(private val target: Any, private val kind: Int) : DisposableEffectResult {
    override fun dispose() {
        when (kind) {
            2 -> (target as LauncherHolder).launcher?.unregister()
            else -> (target as OnBackPressedCallback).remove()
        }
    }
}
