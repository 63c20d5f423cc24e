package app.queue

import app.subscription2.FetchMessagesJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectionCheckJob(
    private val repository: SupportViewModel,
) {
    suspend fun execute() {
        // Failures are captured and ignored.
        runCatching {
            // The fetch runs on the IO dispatcher so the caller's thread is not blocked.
            withContext(Dispatchers.IO) {
                FetchMessagesJob(repository.supportRepository).execute()
            }
        }
    }
}
