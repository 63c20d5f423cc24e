package routing

/** An installed app the routing picker lists. */
data class AppInfoItem(val label: String, val packageName: String, val isSystem: Boolean)
