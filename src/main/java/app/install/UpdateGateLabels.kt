package app.install

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The update dialogs' button labels: the offer's, and the downloaded apk's (secondary). */
object UpdateGateLabels {
    val updateConfirmLabel: @Composable RowScope.() -> Unit = { Text("Обновить") }
    val updateDismissLabel: @Composable RowScope.() -> Unit = { Text("Позже") }
    val secondaryConfirmLabel: @Composable RowScope.() -> Unit = { Text("Установить") }
    val secondaryDismissLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
}
