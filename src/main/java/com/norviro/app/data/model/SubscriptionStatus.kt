package com.norviro.app.data.model

/**
 * Health state of a subscription.
 */
enum class SubscriptionStatus {
    ACTIVE,
    OUT_OF_TRAFFIC,
    EXPIRED,
    /**
     * Any state added here counts as blocking, since isBlocking compares only against ACTIVE.
     */
    DISABLED;

    /** True for every state other than [ACTIVE]. */
    val isBlocking: Boolean get() = this != ACTIVE

    companion object {
        /** Maps a status header value to a state; null when absent or unrecognised. */
        fun fromHeader(raw: String?): SubscriptionStatus? {
            // Trimming and lowercasing make matching case-insensitive; a null header returns null
            // before any lookup.
            val v = raw?.trim()?.lowercase() ?: return null
            return when (v) {
                "active", "ok", "online", "enabled" -> ACTIVE
                "expired", "expire", "outdated" -> EXPIRED
                "no_traffic", "no-traffic",
                "out-of-traffic", "out_of_traffic",
                "exhausted", "limit", "limited" -> OUT_OF_TRAFFIC
                "disabled", "off", "blocked", "suspended", "banned" -> DISABLED
                else -> null // unknown value
            }
        }
    }
}
