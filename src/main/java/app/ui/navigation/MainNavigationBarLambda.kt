/*
 * Builds the content of the main navigation bar by adding one NavigationBarItem for each entry in
 * navItems. Each item's selected state follows the controller's current back-stack entry. That
 * entry is read through currentBackStackEntryAsState, so a navigation change recomposes the bar
 * and moves the highlight.
 */
package app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import app.subscription.ui.CallbackLambda
import app.theme.ThemeColors.LocalThemeColors
import app.theme.ThemeColors.warning

object MainNavigationBarLambdaKt {
    /**
     * Returns a RowScope composable lambda, so it must be invoked inside a row-based bar. It keeps
     * no state of its own. Before any destination is on the back stack, currentDestination is null
     * and every tab is shown unselected.
     */
    fun navigationBarContent(navController: NavHostController): @Composable RowScope.() -> Unit =
        {
            val backStackEntry: NavBackStackEntry? by navController.currentBackStackEntryAsState()
            val currentDestination: NavDestination? = backStackEntry?.destination
            for (tab in navItems) {
                // A tab is selected when its route is anywhere in the current destination's hierarchy.
                val selected: Boolean = currentDestination != null && currentDestination.hierarchy.any { it.route == tab.route }
                // Selection is marked only by icon and text colour: the theme colour when selected
                // and warning otherwise. The indicator pill is transparent, so no background
                // highlight appears.
                val colors: NavigationBarItemColors = NavigationBarItemDefaults.colors(
                    selectedIconColor = LocalThemeColors.current,
                    selectedTextColor = LocalThemeColors.current,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = warning,
                    unselectedTextColor = warning,
                )
                // The click handler is built from the integer 16, the controller and this tab, so
                // each item gets its own instance bound to its tab.
                NavigationBarItem(
                    selected = selected,
                    onClick = CallbackLambda(16, navController, tab),
                    icon = {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = tab.label,
                        )
                    },
                    label = {
                        Text(text = tab.label)
                    },
                    colors = colors,
                )
            }
        }
}
