/*
 * Composable wrapper that renders SettingsScreen with its captured view model, host, and back and
 * share callbacks, passed by name.
 */
package app.subscription

import androidx.compose.runtime.Composable
import app.host.ScreenHost

class SettingsContentLambda(
    private val host: ScreenHost,
    private val onBack: () -> Unit,
    private val onShare: () -> Unit,
    private val viewModel: MainViewModel,
) {
    @Composable
    public operator fun invoke() {
        SettingsScreen(
            viewModel = viewModel,
            host = host,
            onBack = onBack,
            onShare = onShare,
        )
    }
}
