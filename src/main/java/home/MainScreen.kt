package home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.home.StateSetterAction
import app.host.ScreenHost
import app.subscription.ClearStateJob
import app.subscription.MainViewModel
import app.subscription.SettingsContentLambda
import kotlinx.coroutines.launch

/**
 * The settings tab (main/settings): log out ([onNavigateToNewTicket], once the key is cleared),
 * the ping ([onNavigateRating]) and routing ([onNavigateToChat]) settings. [viewModel] null takes
 * the one of the current owner.
 */
@Composable
fun MainScreen(
    onNavigateToNewTicket: () -> Unit,
    onNavigateRating: () -> Unit,
    onNavigateToChat: () -> Unit,
    viewModel: MainViewModel?,
) {
    val vm = viewModel ?: viewModel()
    val qrShown = remember { mutableStateOf(false) }
    val host = remember(onNavigateRating, onNavigateToChat) { ScreenHost(onNavigateRating, onNavigateToChat, qrShown) }
    SettingsContentLambda(
        host = host,
        onBack = { vm.viewModelScope.launch { ClearStateJob(vm).execute(); onNavigateToNewTicket() } },
        onShare = StateSetterAction(qrShown, 0),
        viewModel = vm,
    )()
}
