/*
 * Shows a form where the user enters an email address so a key can be sent to it, and draws
 * everything from MainViewModel's state flow. Typing goes through updateEmail into
 * state.emailInput, which the text field then displays. The main button wraps the view model and
 * onBack in a CallbackLambda of kind 0. That callback trims the input, checks it, and either
 * starts sendKeyToEmail in viewModelScope or writes an errorMessage into the state. isSubmitting,
 * errorMessage and infoMessage come back through the same state and drive the button's loading
 * look and the two message lines.
 */
package app.subscription.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.session2.NavigationCallback
import app.theme.ThemeColors.error as ErrorColor
import app.theme.ThemeColors.white as TextPrimary
import app.theme.ThemeColors.textSecondary as TextSecondary
import app.ui.components.AppTextField
import app.ui.components.PrimaryButton
import app.ui.components.TextLinkButton

/**
 * With no vm argument, viewModel() returns the instance held by the nearest ViewModelStoreOwner,
 * so recompositions reuse the same view model and keep the typed input.
 */
@Composable
fun EnterEmailScreen(
    onBack: NavigationCallback,
    onSupport: NavigationCallback,
    vm: MainViewModel = viewModel(),
) {
    // collectAsState subscribes to vm.state and recomposes the screen on each new value, so the
    // fields below read the latest snapshot.
    val state by vm.state.collectAsState()
    val colors = MaterialTheme.colorScheme
    // The system-bar insets padding keeps the content out from under the status and navigation
    // bars, and the 24dp side padding is then added inside that area.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 24.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            // top bar with back
            Spacer(Modifier.height(8.dp))
            TextLinkButton(
                text = "\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C",
                onClick = onBack,
            )

            Spacer(Modifier.height(40.dp))
            Text(
                text = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043F\u043E\u0447\u0442\u0443",
                style = MaterialTheme.typography.headlineMedium,
                color = TextPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text =
                    "\u0415\u0441\u043B\u0438 \u0412\u044B \u0437\u0430\u0431\u044B\u043B\u0438 " +
                        "\u0441\u0432\u043E\u0439 \u043A\u043B\u044E\u0447, " +
                        "\u043C\u044B \u043C\u043E\u0436\u0435\u043C\n" +
                        "\u0432\u044B\u0441\u043B\u0430\u0442\u044C \u0412\u0430\u043C " +
                        "\u0435\u0433\u043E \u043D\u0430 \u043F\u043E\u0447\u0442\u0443",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(32.dp))

            // The field shows state.emailInput, so typed text appears only after
            // updateEmail writes it into the state.
            AppTextField(
                value = state.emailInput,
                onValueChange = vm::updateEmail,
                label = "\u042D\u043B\u0435\u043A\u0442\u0440\u043E\u043D\u043D\u0430\u044F \u043F\u043E\u0447\u0442\u0430",
                modifier = Modifier,
                icon = Icons.Outlined.Email,
                keyboardType = KeyboardType.Email,
                enabled = true,
            )

            Spacer(Modifier.height(16.dp))
            // onBack becomes the callback handed to vm.sendKeyToEmail, so the cancel action is also
            // what a send triggers. A new CallbackLambda is created on each recomposition.
            // loading follows state.isSubmitting.
            PrimaryButton(
                text = "\u0412\u043E\u0441\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u044C",
                onClick = CallbackLambda(vm, onBack),
                modifier = Modifier.fillMaxWidth(),
                loading = state.isSubmitting,
            )

            state.errorMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = ErrorColor,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // This is checked separately from errorMessage, so both lines can show at once. It
            // uses the theme's primary color rather than the error color.
            state.infoMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.primary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The button is centered in its own full-width Box, and its click goes straight to
                // onSupport without involving the view model.
                TextLinkButton(
                    text = "\u041E\u043D\u043B\u0430\u0439\u043D \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0430",
                    onClick = onSupport,
                )
            }

            // The weighted spacer takes the remaining height of the column; since nothing is
            // placed after it, the content stays at the top.
            Spacer(Modifier.weight(1f))
        }
    }
}
