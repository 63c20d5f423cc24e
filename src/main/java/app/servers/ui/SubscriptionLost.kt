/*
 * A kind of refresh notice holding one message; equal messages compare equal.
 */
package app.servers.ui

data class SubscriptionLost(val message: String) : RefreshNotice(0)
