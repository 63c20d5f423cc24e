/*
 * Composable card body that shows a QR code for a link with a caption below it, optionally topped
 * by a switch bound to a shared MutableState. Toggling the switch writes the new value into that
 * state, and because the body reads that state during composition, the caption recomposes to
 * match.
 */
package app.subscription

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors
import app.ui.components.QrCode

class QrShareCardContent(
    private val showQr: Boolean,
    private val link: String,
    private val checked: MutableState<Boolean>,
) {
    @Composable
    public fun AnimatedVisibilityScope.invoke() {
        val checkedValue = checked.value
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (showQr) {
                // remember keeps one StateSetterLambda across recompositions, so the switch
                // receives the same callback object each time.
                QrSwitch(checked = checked.value, onCheckedChange = remember { StateSetterLambda(checked) })
                Spacer(Modifier.height(14.dp))
            }
            QrCode(content = link, size = 220.dp)
            Spacer(Modifier.height(10.dp))
            // The caption switches between two fixed strings depending on checked, while the QR
            // code encodes link either way.
            Text(
                text = if (checkedValue) "Ссылка на подписку" else "Ваш ключ доступа",
                style = MaterialTheme.typography.bodySmall,
                color = ThemeColors.warning,
            )
        }
    }
}
