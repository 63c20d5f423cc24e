package client

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galtator.HttpPingCoroutine

/** Direct (not proxied) pings; each runs on [dispatcher], since it blocks on a socket. */
class PingClient(val dispatcher: CoroutineDispatcher = Dispatchers.IO) {

    /** The time of one HTTP [method] request to [host]:[port] in ms; -1 on failure. */
    suspend fun httpPing(host: String, port: Int, method: String, timeoutMs: Long): Long =
        withContext(dispatcher, HttpPingCoroutine(host, port, method, timeoutMs))
}
