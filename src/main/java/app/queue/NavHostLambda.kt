/*
 * Dispatches on tag to four composable bodies that take two arguments, casting first and second to
 * what each body needs. Tag 0 renders one support message row by index. Tag 1 hosts the content of
 * a navigation back stack entry. Tag 2 shows the settings tab, and any other tag shows the welcome
 * screen.
 */
package app.queue

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.LocalOwnersProvider
import app.navigation2.NavContentLambda
import androidx.navigation.NavHostController
import app.session2.NavigationCallback
import app.subscription.ui.WelcomeScreen
import app.subscription.ui.CallbackLambda
import home.SettingsTabScreen
import app.subscription2.SupportMessage

class NavHostLambda(
    val tag: Int,
    val first: Any,
    val second: Any,
) {
  @Composable
  public operator fun invoke(
    p1: Any,
    p2: Any,
  ) {
    return when (tag) {
      0 -> { p1 as LazyItemScope
        val index = p2 as Int
        // Throws IndexOutOfBoundsException if index falls outside the list, so the list's item
        // count must come from this same list.
        val item = (first as List<SupportMessage>).get(index)
        // The resend callback captures both the view model and this row's item.
        MessageBubble(msg = item, onResend = CallbackLambda(11,
            second as SupportViewModel, item))
        Unit }
      1 -> { val scope = p1 as AnimatedContentScope
        val entry = p2 as NavBackStackEntry
        // Looks the entry up in the current back stack by equality; once the entry has been
        // popped, the lookup yields null and nothing is drawn.
        val entryToProvide: NavBackStackEntry? =
            (second as State<List<NavBackStackEntry>>).value.findLast {
            it == entry }
        if (entryToProvide != null) {
          // Wraps the content with the entry's lifecycle, view model and saveable-state owners,
          // using the holder in first.
          entryToProvide.LocalOwnersProvider(first as SaveableStateHolder) {
              NavContentLambda(entryToProvide, scope)() }
        }
        Unit }
      2 -> { val scope = p1 as AnimatedContentScope
        val entry = p2 as NavBackStackEntry
        // Log-out navigation uses first, while the ping and routing settings use second. The fourth argument
        // is always null.
        SettingsTabScreen(onLoggedOut = NavigationCallback(first as NavHostController, 3),
            onOpenPingSettings = NavigationCallback(second as NavHostController, 4),
            onOpenRoutingSettings = NavigationCallback(second as NavHostController, 5), null)
        Unit }
      else -> { val scope = p1 as AnimatedContentScope
        val entry = p2 as NavBackStackEntry
        WelcomeScreen(onSubscribe = NavigationCallback(first as NavHostController, 10),
            onNewUser = CallbackLambda(17, scope, second as Context),
            onQrAuth = NavigationCallback(first as NavHostController, 11))
        Unit }
    }
  }
}
