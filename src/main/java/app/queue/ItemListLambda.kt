package app.queue

import androidx.compose.runtime.Composer
import app.subscription.ui.CallbackLambda
import app.subscription2.SupportMessage

class ItemListLambda(
    val item: SupportMessage,
    val onAction: CallbackLambda,
    val changed: Int,
    val tag: Int,
) : Function2<Composer, Int, Unit> {
  public override operator fun invoke(p1: Composer, p2: Int) {
    // Tag 0 draws the bubble, and any other tag draws the status for the same item. Both set bit
    // 0b1 of changed.
    when (tag) {
      0 -> { MessageBubble(item = item, onJumpConfirmClick = onAction, composer = p1, changed =
          changed or 0b1) }
      else -> { MessageStatus(status = item, onJumpClick = onAction, composer = p1, changed =
          changed or 0b1) }
    }
    return
  }
}
