package home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.home.StateSetterAction
import app.host.ScreenHost
import app.subscription.ClearAccountJob
import app.subscription.MainViewModel
import app.subscription.SettingsContentLambda
import kotlinx.coroutines.launch

/**
 * The settings tab (main/settings): log out ([onLoggedOut], once the key is cleared),
 * the ping ([onOpenPingSettings]) and routing ([onOpenRoutingSettings]) settings. [viewModel] null takes
 * the one of the current owner.
 */
@Composable
fun SettingsTabScreen(
    onLoggedOut: () -> Unit,
    onOpenPingSettings: () -> Unit,
    onOpenRoutingSettings: () -> Unit,
    viewModel: MainViewModel?,
) {
    val vm = viewModel ?: viewModel()
    val qrShown = remember { mutableStateOf(false) }
    val host = remember(onOpenPingSettings, onOpenRoutingSettings) { ScreenHost(onOpenPingSettings, onOpenRoutingSettings, qrShown) }
    SettingsContentLambda(
        host = host,
        onBack = { vm.viewModelScope.launch { ClearAccountJob(vm).execute(); onLoggedOut() } },
        onShare = StateSetterAction(qrShown, 0),
        viewModel = vm,
    )()
}
