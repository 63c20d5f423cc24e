/*
 * Immutable record of one subscription: its URL, servers, traffic and expiry figures, and health
 * status.
 */
package com.norviro.app.data.model

/**
 * lastUpdated defaults to wall-clock milliseconds at the moment an instance is built.
 */
data class Subscription(
    val url: String,
    val servers: List<Server>,
    val vendorId: String = "",
    val updateIntervalHours: Long = 24,
    val lastUpdated: Long = System.currentTimeMillis(),
    val usedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val expireAt: Long = 0L,
    val status: SubscriptionStatus = SubscriptionStatus.ACTIVE,
    val statusMessage: String = ""
)
