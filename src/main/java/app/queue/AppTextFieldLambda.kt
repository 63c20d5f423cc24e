package app.queue

import androidx.compose.runtime.Composer
import routing.RoutingActionDispatcher
import app.subscription.ui.ViewModelFunctionRef

class AppTextFieldLambda(
  val text: String,
  val enabled: Boolean,
  val singleLine: Boolean,
  val colors: ViewModelFunctionRef,
  val onAction: RoutingActionDispatcher,
  val changed: Int,
) : Function2<Composer, Int, Unit> {
  public override operator fun invoke(p1: Composer, p2: Int) {
    // Names differ: enabled feeds showPrompt, singleLine feeds isSending, and colors feeds
    // sendEnabled. The or sets bit 0b1.
    InputBar(text = text, showPrompt = enabled, isSending = singleLine, sendEnabled = colors,
        onAction = onAction, composer = p1, changed = changed or 0b1)
  }
}
