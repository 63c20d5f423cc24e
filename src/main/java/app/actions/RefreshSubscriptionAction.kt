package app.actions

import app.home.HomeViewModel

/** The subscription header's refresh: fetches the subscription again. */
class RefreshSubscriptionAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshSubscriptionNow()
}
