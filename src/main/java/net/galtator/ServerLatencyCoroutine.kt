package net.galtator

import client.PingClient
import com.norviro.app.data.model.Server
import kotlinx.coroutines.CoroutineScope

/**
 * 服务器延迟探测 - 通过 HTTP Ping 测量。
 */
class ServerLatencyCoroutine(
    val pingClient: PingClient,
    val server: Server,
    val timeoutMillis: Long
) : suspend (CoroutineScope) -> Server {

    override suspend fun invoke(scope: CoroutineScope): Server {
        // The probe always uses GET. A failed probe is stored as pingMs -1 on the returned
        // copy.
        val latency = pingClient.httpPing(server.address, server.port, "GET", timeoutMillis)
        return server.copy(pingMs = latency)
    }
}
