package app.queue

import app.subscription2.FetchMessagesJob
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchRepliesJob(
    private val repository: SupportViewModel,
) {
    suspend fun execute() {
        // Failures are captured and ignored; a cancellation goes on to the caller.
        runCatching {
            // The fetch runs on the IO dispatcher so the caller's thread is not blocked.
            withContext(Dispatchers.IO) {
                FetchMessagesJob(repository.supportRepository).execute()
            }
        }.onFailure { if (it is CancellationException) throw it }
    }
}
