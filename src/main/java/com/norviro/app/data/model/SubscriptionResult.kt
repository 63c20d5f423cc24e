/*
 * Success wraps a full subscription, while Error carries a message plus optional cached servers
 * and a lost flag.
 */
package com.norviro.app.data.model

sealed class SubscriptionResult {
    data class Success(val subscription: Subscription) : SubscriptionResult()
    data class Error(
        val message: String,
        val cachedServers: List<Server> = emptyList(),
        val isSubscriptionLost: Boolean = false
    ) : SubscriptionResult()
}
