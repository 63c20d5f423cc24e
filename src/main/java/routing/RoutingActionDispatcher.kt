/*
 * Runs one UI action chosen by kind and casts the receiver to the type that kind expects. Kinds 0
 * and 1 check the routing view model's domain or IP draft, then save it in a coroutine and clear
 * the draft. The other kinds forward to one method on a servers, main or support view model or a
 * sync task.
 */
package routing

import androidx.lifecycle.viewModelScope
import app.navigation.SyncTask
import app.queue.SupportViewModel
import app.servers.ui.ServersViewModel
import app.subscription.MainViewModel
import app.subscription.RefreshSubscriptionJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RoutingActionDispatcher(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        when (kind) {
            0 -> {
                // A receiver of any other type throws ClassCastException.
                val vm = receiver as RoutingViewModel
                val value = vm.uiState.value.draftDomain.trim()
                // A blank draft saves nothing and leaves the draft unchanged.
                if (value.isBlank()) return

                // сохраняем и чистим draft
                vm.viewModelScope.launch {
                    // The list is read inside the coroutine, so adding "example.com" twice saves
                    // it only once.
                    val domains = vm.uiState.value.bypassDomains
                    if (!domains.contains(value)) {
                        vm.settingsStore.setBypassDomains(domains + value)
                    }

                    // The draft is cleared even when the value was already saved.
                    vm.uiState.update { it.copy(draftDomain = "") }
                }
            }
            1 -> {
                val vm = receiver as RoutingViewModel
                // убираем пробелы и переносы строк по краям
                val raw = vm.uiState.value.draftIp.trim()
                if (raw.isBlank()) return

                val hostPart = if(raw.indexOf('/') == -1) raw else raw.substring(0, raw.indexOf('/'))

                // часть до '/' должна содержать '.' или ':' и состоять только из букв, цифр, '.', ':' и '_'
                val looksLikeIp = hostPart.isNotBlank() &&
                        (hostPart.contains('.') || hostPart.contains(':')) &&
                        hostPart.all { ch ->
                            ch.isLetterOrDigit() ||
                                    ch == '.' ||
                                    ch == ':' ||
                                    ch == '_'
                        }
                // When the value is rejected, only the info message is set and the draft is kept
                // so it can be edited.
                if (!looksLikeIp) {
                    vm.uiState.update { it.copy(infoMessage = "Похоже, это не IP/CIDR. Пример: 8.8.8.8 или 192.168.0.0/16") }
                    return
                }

                vm.viewModelScope.launch {
                    val ips = vm.uiState.value.bypassIps
                    if (!ips.contains(raw)) {
                        vm.settingsStore.setBypassIps(ips + raw)
                    }
                    vm.uiState.update { state -> state.copy(draftIp = "") }
                }
            }
            2 -> { (receiver as ServersViewModel).dismissRefreshNotice() }
            // The refresh runs in the main view model's scope, so invoke returns without waiting
            // for it.
            3 -> { val vm = receiver as MainViewModel; vm.viewModelScope.launch { RefreshSubscriptionJob(vm).execute() } }
            4 -> { (receiver as SupportViewModel).clearChat() }
            5 -> { (receiver as SupportViewModel).cancelClearChat() }
            6 -> { (receiver as SupportViewModel).send() }
            7 -> { (receiver as SupportViewModel).requestClearChat() }
            8 -> { (receiver as SupportViewModel).requestBindCode() }
            9 -> { (receiver as SupportViewModel).confirmBindCode() }
            10 -> { (receiver as SupportViewModel).resetBindState() }
            11 -> { (receiver as SupportViewModel).dismissError() }
            // Kind 12 and every unlisted kind both refresh the sync task.
            12 -> { (receiver as SyncTask).refresh() }
            else -> { (receiver as SyncTask).refresh() }
        }
    }
}
