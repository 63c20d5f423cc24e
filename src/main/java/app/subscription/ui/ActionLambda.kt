package app.subscription.ui

import routing.RoutingViewModel

/**
 * A switch's change on the routing screens, picked by [kind]: 0 the bypass of Russian addresses,
 * 1 listing system apps too (the apps are listed again).
 */
class ActionLambda(
    private val kind: Int,
    private val viewModel: RoutingViewModel,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        when (kind) {
            0 -> viewModel.setBypassRussia(checked)
            else -> viewModel.refreshApps(checked)
        }
    }
}
