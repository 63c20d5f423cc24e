/*
 * Holds one reusable destination body that renders SupportScreen and ignores the back-stack entry
 * passed to it.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.queue.SupportScreen

object ComposableSingletonLambdaKt {
    val supportScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            SupportScreen()
        }
}
