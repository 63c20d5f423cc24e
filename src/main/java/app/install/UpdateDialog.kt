/*
 * Shows the in-app update as dialogs driven by InstallViewModel's install state. UpdateDialog
 * starts the state observer, collects the state and shows one AlertDialog per state class, built
 * from the title, text and label lambdas held in the objects above. A local dismissed flag hides
 * the current dialog until the state changes.
 */
package app.install

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.home.StateSetterAction
import app.queue.ScreenContentLambda
import connection.UpdateDownloadProgress
import kotlinx.coroutines.CoroutineScope
import update.UpdateOffer
import update.UpdateDownloaded
import update.UpdateMessage

/** The update dialogs' titles and text (ComposeLambdas 1, 2, 5, 8). */
object UpdateDialogTexts {
    @JvmField val LAMBDA_1: @Composable () -> Unit = { Text("Загрузка обновления") }
    @JvmField val LAMBDA_2: @Composable () -> Unit = { Text("Обновление загружено") }
    @JvmField val LAMBDA_5: @Composable () -> Unit = { Text("Не удалось обновить") }
    @JvmField val LAMBDA_8: @Composable () -> Unit = { Text("Установите новую версию приложения.") }
}

/** The update dialogs' button labels (ComposeLambdas 3, 4, 6, 7, 9). */
object UpdateDialogButtons {
    /**
     * Reuses the UpdateGateLabels lambdas, so each label's text lives in one place.
     */
    @JvmField val LAMBDA_3: @Composable RowScope.() -> Unit = UpdateGateLabels.updateConfirmLabel
    @JvmField val LAMBDA_4: @Composable RowScope.() -> Unit = UpdateGateLabels.updateDismissLabel
    @JvmField val LAMBDA_6: @Composable RowScope.() -> Unit = UpdateGateLabels.secondaryConfirmLabel
    @JvmField val LAMBDA_7: @Composable RowScope.() -> Unit = UpdateGateLabels.secondaryDismissLabel
    @JvmField val LAMBDA_9: @Composable RowScope.() -> Unit = { Text("OK") }
}

/**
 * The in-app update over the app: starts the update check once, then offers a newer version, shows
 * the download, offers the installer and reports a failure; each can be put aside until the next.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun UpdateDialog(viewModel: InstallViewModel) {
    // Keyed on the view model, so the observer starts on first composition and restarts only when
    // a different view model is passed. The cast presents it as the effect's block type.
    LaunchedEffect(viewModel, block = InstallStateObserver(viewModel, null) as suspend CoroutineScope.() -> Unit)
    val state by viewModel.installStateFlow.collectAsState()
    // Keyed on state, so every new install state starts with a false flag: a dismissed offer stays
    // hidden only until the state moves on, for example to UpdateDownloaded.
    val dismissed = remember(state) { mutableStateOf(false) }
    // Returns before any dialog is drawn while the current state is dismissed.
    if (dismissed.value) return
    // The same action serves as the dismiss request and as the OK button's click.
    val dismiss = StateSetterAction(dismissed, 2)
    // Any other state shows nothing. The progress dialog has an empty onDismissRequest, so it
    // can't be closed during the download, and it maps percent to a fraction: 45 becomes 0.45.
    when (val current = state) {
        is UpdateOffer -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { UpdateButtonContent(viewModel, 1).Content() },
            dismissButton = { UpdateDismissButtonContent(dismissed, 1).Content() },
            title = { ScreenContentLambda(current, 3)() },
            text = { UpdateGateContent(current).Content() },
        )
        is UpdateDownloadProgress -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = UpdateDialogTexts.LAMBDA_1,
            text = { LinearProgressIndicator(progress = { current.progress / 100f }) },
        )
        is UpdateDownloaded -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { UpdateButtonContent(viewModel, 0).Content() },
            dismissButton = { UpdateDismissButtonContent(dismissed, 0).Content() },
            title = UpdateDialogTexts.LAMBDA_2,
            text = UpdateDialogTexts.LAMBDA_8,
        )
        is UpdateMessage -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss, content = UpdateDialogButtons.LAMBDA_9) },
            title = UpdateDialogTexts.LAMBDA_5,
            text = { ScreenContentLambda(current, 2)() },
        )
    }
}
