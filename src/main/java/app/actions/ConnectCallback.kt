package app.actions

import app.home.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Run once the VPN permission is granted: connects Home's selected server (kind 2: the connect button). */
class ConnectCallback(private val kind: Int, private val scope: CoroutineScope, private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() {
        scope.launch { viewModel.connect() }
    }
}
