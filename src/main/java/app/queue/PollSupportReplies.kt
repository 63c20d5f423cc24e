package app.queue

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Сразу запускает проверку соединения и повторяет её каждые 6 секунд, пока область активна. */
suspend fun CoroutineScope.pollSupportReplies(viewModel: SupportViewModel) {
  // Checks launch in viewModelScope, so they outlive this scope. A check slower than 6 s overlaps
  // the next one.
  viewModel.viewModelScope.launch {
    FetchRepliesJob(viewModel).execute()
  }
  while (isActive) {
    delay(6000L)
    viewModel.viewModelScope.launch {
      FetchRepliesJob(viewModel).execute()
    }
  }
}
