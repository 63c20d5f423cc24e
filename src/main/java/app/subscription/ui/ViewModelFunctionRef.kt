/*
 * Routes a one-argument callback to one view model setter, chosen by an integer kind fixed at
 * construction. Both the argument and the receiver are cast to the types that kind expects. Kinds
 * 0–1 drive MainViewModel input, 2–3 PingViewModel, 4–9 RoutingViewModel, 10–11 SettingsViewModel,
 * and 12, 13 and any other value SupportViewModel. A mismatched argument or receiver fails with
 * ClassCastException at the cast.
 */
package app.subscription.ui

import app.queue.SupportViewModel
import net.galtator.PingMethod
import ping.PingViewModel
import routing.RoutingViewModel
import settings.SettingsViewModel

/**
 * The receiver is cast on every call, not at construction, so a kind paired with the wrong view
 * model fails only when invoked.
 */
class ViewModelFunctionRef(
    private val kind: Int,
    private val receiver: Any
) : (Any?) -> Any? {

    /**
     * Whatever the kind, the setter's own result is discarded and Unit is returned.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> run {
                val email = p1 as String
                val vm = receiver as MainViewModel
                vm.updateEmail(email)
            }
            1 -> run {
                val key = p1 as String
                val vm = receiver as MainViewModel
                vm.updateInput(key)
            }
            2 -> run {
                val method = p1 as PingMethod
                val vm = receiver as PingViewModel
                vm.setMethod(method)
            }
            3 -> run {
                val target = p1 as String
                val vm = receiver as PingViewModel
                vm.setTarget(target)
            }
            4 -> run {
                val query = p1 as String
                val vm = receiver as RoutingViewModel
                vm.setAppsQuery(query)
            }
            5 -> run {
                val consent = p1 as Boolean
                val vm = receiver as RoutingViewModel
                vm.refreshApps(consent)
            }
            6 -> run {
                val domain = p1 as String
                val vm = receiver as RoutingViewModel
                vm.setDraftDomain(domain)
            }
            7 -> run {
                val domain = p1 as String
                val vm = receiver as RoutingViewModel
                vm.addDomain(domain)
            }
            8 -> run {
                val ip = p1 as String
                val vm = receiver as RoutingViewModel
                vm.setDraftIp(ip)
            }
            9 -> run {
                val ip = p1 as String
                val vm = receiver as RoutingViewModel
                vm.addIp(ip)
            }
            10 -> run {
                val url = p1 as String
                val vm = receiver as SettingsViewModel
                vm.saveSubscriptionUrl(url)
            }
            11 -> run {
                // Any Number is accepted and converted with toLong, e.g. Int 30 becomes 30L and
                // Double 1.9 is truncated to 1L.
                val interval = (p1 as Number).toLong()
                val vm = receiver as SettingsViewModel
                vm.saveRefreshInterval(interval)
            }
            12 -> run {
                val text = p1 as String
                val vm = receiver as SupportViewModel
                vm.onDraftChange(text)
            }
            13 -> run {
                val code = p1 as String
                val vm = receiver as SupportViewModel
                vm.onBindCodeChange(code)
            }
            else -> run {
                val key = p1 as String
                val vm = receiver as SupportViewModel
                vm.useTemplate(key)
            }
        }
        return Unit
    }
}
