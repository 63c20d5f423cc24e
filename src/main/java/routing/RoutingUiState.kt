/*
 * Immutable routing screen state. The dispatcher replaces it through copy, and AppFilter reads
 * showSystemApps and appsQuery from it.
 */
package routing

data class RoutingUiState (
    val bypassRussia: Boolean,
    val bypassDomains: List<String>,
    val bypassIps: List<String>,
    val bypassApps: Set<String>,
    val installedApps: List<AppInfoItem>,
    val appsLoading: Boolean,
    val showSystemApps: Boolean,
    val appsQuery: String,
    val draftDomain: String,
    val draftIp: String,
    val infoMessage: String?,
)
