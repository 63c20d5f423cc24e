package app.queue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The clear-chat dialog's button labels (ScreenContentLambda tags 0 and 1). */
object ClearChatDialogLambdas {
    val confirmButtonLabel: @Composable RowScope.() -> Unit = { Text("Очистить") }
    val dismissButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
