package app.home

import androidx.compose.runtime.DisposableEffectResult as ComposeDisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.navigation2.NavigationListener

/**
 * The onDispose of a DisposableEffect, picked by [kind]: 0 takes [second] (an observer) off the
 * lifecycle of [first]; 2 stops [second] (a navigation listener).
 */
class DisposableEffectResult(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : ComposeDisposableEffectResult {
    override fun dispose() {
        when (kind) {
            0 -> (first as LifecycleOwner).lifecycle.removeObserver(second as LifecycleObserver)
            else -> (second as NavigationListener).remove()
        }
    }
}
