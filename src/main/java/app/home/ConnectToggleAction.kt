/*
 * Handles a tap on the connect control by branching on the connection state in the current home UI
 * state. When disconnected, it launches a usage refresh if the subscription is blocking; otherwise
 * it asks the activity to prepare a connection. When connected, it starts the service with a
 * disconnect action. Any other state does nothing.
 */
package app.home

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import app.actions.ConnectCallback
import app.compat.ServiceLauncher
import app.ui.components.ConnectionState
import com.norviro.app.MainActivity
import com.norviro.app.core.vpn.NorviRoService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConnectToggleAction(private val scope: CoroutineScope, val activity: MainActivity, private val viewModel: HomeViewModel, private val connectionState: State<HomeUiState>) : () -> Unit {

    override operator fun invoke() {
        when (connectionState.value.connectionState) {
            ConnectionState.DISCONNECTED -> {
                // A blocking subscription turns the tap into a refresh rather than a connection
                // attempt.
                if (connectionState.value.subscriptionStatus.isBlocking) {
                    scope.launch(block = UsageRefreshCoroutine(viewModel))
                } else {
                    activity.prepareConnection(ConnectCallback(2, scope, viewModel))
                }
            }
            ConnectionState.CONNECTED -> {
                val context: Context = viewModel.getApplication()
                val intent: Intent = Intent(context, NorviRoService::class.java)
                intent.setAction(NorviRoService.ACTION_DISCONNECT);
                ServiceLauncher.start(context, intent);
            }
            else -> {
                // no-op
            }
        }
    }

}
