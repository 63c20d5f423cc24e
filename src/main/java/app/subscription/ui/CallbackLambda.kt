package app.subscription.ui

import android.content.Context
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import app.queue.SupportUiState
import app.queue.SupportViewModel
import app.queue.openTelegram
import app.servers.ui.ServersViewModel
import app.session2.NavigationCallback
import app.subscription2.SupportMessage
import app.ui.navigation.BottomTab
import com.norviro.app.MainActivity
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// kind selects which of the callbacks this instance performs
class CallbackLambda : () -> Unit {
    private val kind: Int
    private val first: Any?
    private val second: Any?

    constructor(
        vm: MainViewModel,
        onEmailSent: NavigationCallback,
    ) {
        kind = 0
        first = vm
        second = onEmailSent
    }

    constructor(
        vm: MainViewModel,
        onBackup: CallbackLambda,
    ) {
        kind = 1
        first = vm
        second = onBackup
    }

    /**
     * 7: auto-connect on Servers (activity, view model); 11: resend a support message (view model,
     * message); 16: a bottom tab (nav controller, tab); 17: welcome's new user (scope, context).
     */
    constructor(
        kind: Int,
        first: Any?,
        second: Any?,
    ) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                // Any kind other than 0 takes the else branch, which casts second to
                // CallbackLambda.
                val vm = first as MainViewModel
                val onEmailSent = second as NavigationCallback
                val mutableState = vm.mutableState
                val email = mutableState.value.emailInput.trim()
                // minimal sanity check before sending the key to the address
                if (email.contains('@') && email.length >= 5) {
                    // sendKeyToEmail runs in viewModelScope, so invoke returns at once and the work is
                    // cancelled when the view model is cleared.
                    vm.viewModelScope.launch {
                        vm.sendKeyToEmail(email, onEmailSent)
                    }
                } else {
                    mutableState.update { it.copy(errorMessage = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043A\u043E\u0440\u0440\u0435\u043A\u0442\u043D\u044B\u0439 email") }
                }
            }

            7 -> (first as MainActivity).runAction(app.servers.ui.ServerScreenActions(second as ServersViewModel, 3))

            11 -> (first as SupportViewModel).retry(second as SupportMessage)

            16 -> {
                val navController = first as NavHostController
                val route = (second as BottomTab).route
                navController.navigate(route) {
                    ServerScreenActions(7, navController.graph.findNode(route), navController)(this)
                    launchSingleTop = true
                }
            }

            // A new user has no key yet: support (Telegram) hands one out.
            17 -> openTelegram(second as Context, SupportUiState())

            else -> (first as MainViewModel).submit(second as CallbackLambda)
        }
    }
}
