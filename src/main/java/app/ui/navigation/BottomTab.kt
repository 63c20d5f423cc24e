/*
 * Holds one bottom-bar tab's route, visible label and icon vector.
 */
package app.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector
)
