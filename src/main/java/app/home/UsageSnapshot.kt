/*
 * Immutable value holding an optional vendor, used and total amounts, expiry and last fetch time.
 */
package app.home

data class UsageSnapshot(
    val vendor: String?,
    val used: Long,
    val total: Long,
    val expire: Long,
    val lastFetchAt: Long
)
