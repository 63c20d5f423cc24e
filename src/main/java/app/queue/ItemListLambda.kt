package app.queue

import androidx.compose.runtime.Composable
import app.subscription.ui.CallbackLambda
import app.subscription2.SupportMessage

class ItemListLambda(
    val item: SupportMessage,
    val onAction: CallbackLambda,
    val changed: Int,
    val tag: Int,
) {
  @Composable
  public operator fun invoke() {
    // Tag 0 draws the bubble, and any other tag draws the status for the same item.
    when (tag) {
      0 -> { MessageBubble(msg = item, onResend = onAction) }
      else -> { MessageStatus(msg = item, onResend = onAction) }
    }
    return
  }
}
