// Stand-in for the empty onDispose result of navigation-compose's NavHost lifecycle-owner effect
// (navigation-compose 2.8.5).
package app.navigation2

import androidx.compose.runtime.DisposableEffectResult

class NavDisposable : DisposableEffectResult {
    override fun dispose() {}
}
