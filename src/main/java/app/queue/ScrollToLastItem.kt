/*
 * Scrolls the list to its newest support message with an animation.
 */
package app.queue

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import app.subscription2.SupportMessage

/** Прокрутка к последнему сообщению. */
suspend fun scrollToLastItem(
  listState: LazyListState,
  items: State<List<SupportMessage>>,
) {
  // An empty list is skipped, since size - 1 would be -1.
  if (items.value.isNotEmpty()) {
    listState.animateScrollToItem(items.value.size - 1)
  }
}
