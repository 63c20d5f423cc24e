/*
 * Predicate over installed apps: kind 0 hides system apps unless the state shows them, and any
 * other kind matches the trimmed query against label or package name.
 */
package routing

class AppFilter(
    val state: RoutingUiState,
    val kind: Int,
) : (AppInfoItem) -> Boolean {
    override fun invoke(app: AppInfoItem): Boolean = when (kind) {
        0 -> state.showSystemApps || !app.isSystem
        else -> {
            val q = state.appsQuery.trim()
            // A blank query matches every app.
            q.isBlank() ||
                    app.label.contains(q, ignoreCase = true) ||
                    app.packageName.contains(q, ignoreCase = true)
        }
    }
}
