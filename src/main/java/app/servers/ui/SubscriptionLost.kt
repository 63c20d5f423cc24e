package app.servers.ui

import navigation.NavHierarchy

/**
 * As a data class, instances with the same message are equal and hash alike.
 */
data class SubscriptionLost(val message: String) : NavHierarchy(0)
