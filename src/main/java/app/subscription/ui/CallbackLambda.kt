package app.subscription.ui

import androidx.lifecycle.viewModelScope
import app.session2.CancelCallback
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// kind selects which of the callbacks this instance performs
internal class CallbackLambda : () -> Unit {
    private val kind: Int
    private val first: Any?
    private val second: Any?

    constructor(
        vm: MainViewModel,
        onEmailSent: CancelCallback,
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

    override fun invoke() {
        when (kind) {
            0 -> {
                // Any kind other than 0 takes the else branch, which casts second to
                // CallbackLambda.
                val vm = first as MainViewModel
                val onEmailSent = second as CancelCallback
                val mutableState = vm.mutableState
                val email = mutableState.value.emailInput.trim()
                // minimal sanity check before sending the key to the address
                if (email.contains('@') && email.length >= 5) {
                    // sendEmail runs in viewModelScope, so invoke returns at once and the work is
                    // cancelled when the view model is cleared.
                    vm.viewModelScope.launch {
                        vm.sendEmail(email, onEmailSent)
                    }
                } else {
                    mutableState.update { it.copy(errorMessage = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043A\u043E\u0440\u0440\u0435\u043A\u0442\u043D\u044B\u0439 email") }
                }
            }

            else -> (first as MainViewModel).exportBackup(second as CallbackLambda)
        }
    }
}
