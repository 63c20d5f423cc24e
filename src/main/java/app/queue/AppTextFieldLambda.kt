package app.queue

import androidx.compose.runtime.Composable
import routing.RoutingActionDispatcher
import app.subscription.ui.ViewModelFunctionRef

class AppTextFieldLambda(
  val text: String,
  val enabled: Boolean,
  val singleLine: Boolean,
  val colors: ViewModelFunctionRef,
  val onAction: RoutingActionDispatcher,
  val changed: Int,
) {
  @Composable
  public operator fun invoke() {
    // Names differ: enabled feeds isBound, singleLine feeds isSending, and colors feeds
    // onDraft.
    InputBar(draft = text, isBound = enabled, isSending = singleLine, onDraft = { colors(it) },
        onSend = onAction)
  }
}
