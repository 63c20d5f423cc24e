// Stand-in for the content lambda of navigation-compose's NavHost (navigation-compose 2.8.5): draws the
// entry's composable destination in the AnimatedContent scope.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.navigation2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.ComposeNavigator

class NavContentLambda(private val entry: NavBackStackEntry, private val scope: AnimatedContentScope) {
    @Composable
    operator fun invoke() {
        val content = (entry.destination as ComposeNavigator.Destination).content as @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
        scope.content(entry)
    }
}
