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
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.ThemeColors
import app.ui.components.AppTextField
import app.ui.components.PrimaryButton
import app.ui.components.TextLinkButton

/**
 * The key entry (auth/enter_key): an access key or a subscription link, which the sign-in view
 * model checks and loads ([MainViewModel.submit]); [initialKey] (a link the app was opened with, a
 * scanned QR code) fills the field once. [vm] null takes the one of the current owner.
 */
@Composable
fun EnterKeyScreen(
    initialKey: String,
    onBack: () -> Unit,
    onSignedIn: () -> Unit,
    onForgotKey: () -> Unit,
    vm: MainViewModel?,
) {
    val model = vm ?: viewModel()
    val state by model.state.collectAsState()
    LaunchedEffect(initialKey) {
        if (initialKey.isNotEmpty()) model.updateInput(initialKey)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 24.dp),
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Spacer(Modifier.height(8.dp))
            TextLinkButton(text = "Отменить", onClick = onBack)
            Spacer(Modifier.height(40.dp))
            Text(
                text = "Введите ключ",
                style = MaterialTheme.typography.headlineMedium,
                color = ThemeColors.white,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Ключ доступа или ссылка на подписку",
                style = MaterialTheme.typography.bodyMedium,
                color = ThemeColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(32.dp))
            AppTextField(
                value = state.keyInput,
                onValueChange = model::updateInput,
                label = "Ключ или ссылка",
                modifier = Modifier,
                icon = Icons.Outlined.Key,
                keyboardType = KeyboardType.Uri,
                enabled = !state.isSubmitting,
            )
            Spacer(Modifier.height(16.dp))
            PrimaryButton(
                text = "Войти",
                onClick = { model.submit(onSignedIn) },
                modifier = Modifier.fillMaxWidth(),
                loading = state.isSubmitting,
            )
            state.errorMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = ThemeColors.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(8.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                TextLinkButton(text = "Забыли ключ?", onClick = onForgotKey)
            }
        }
    }
}
