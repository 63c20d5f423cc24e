package com.norviro.app.core.xray

/** The routing settings the user stores (bypass_ru, bypass_domains, bypass_ips, bypass_apps). */
data class RoutingPreferences(
    val bypassRussia: Boolean = false,
    val bypassDomains: List<String> = emptyList(),
    val bypassIps: List<String> = emptyList(),
    val bypassApps: Set<String> = emptySet(),
)
