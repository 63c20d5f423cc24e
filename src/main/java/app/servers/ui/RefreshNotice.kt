package app.servers.ui

/** The banner a subscription check leaves on the server list: Success, SubscriptionLost or Failure. */
sealed class RefreshNotice(val kind: Int)

/** The check fetched the subscription; the banner dismisses itself. */
data object Success : RefreshNotice(0)
