package app.vpn

import app.subscription2.SubscriptionRepository

/** What callers hold to refresh the subscription: the repository itself. */
typealias SubscriptionRefresher = SubscriptionRepository
