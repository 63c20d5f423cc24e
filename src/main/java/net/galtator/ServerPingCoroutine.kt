/*
 * Runs SingBoxPingCoroutine on the API client's IO dispatcher and stores its result as pingMs on a
 * copy of the server. That copy is passed to the callback and then returned.
 */
package net.galtator

import client.ApiClient
import com.norviro.app.data.model.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * 服务器真实连通检测 - 通过 sing-box 内核代理连接测量，
 * 再把更新后的服务器交给回调。
 */
class ServerPingCoroutine(
    val server: Server,
    val apiClient: ApiClient,
    val url: String,
    val timeoutMillis: Long,
    val callback: suspend (Server) -> Unit
) : suspend (CoroutineScope) -> Server {

    override suspend fun invoke(scope: CoroutineScope): Server {
        val srv = server
        val probed = withContext(
            apiClient.ioDispatcher,
            SingBoxPingCoroutine(
                srv,
                apiClient,
                timeoutMillis,
                url
            )
        )
        val copy = srv.copy(pingMs = probed)
        // The suspending callback finishes before the copy is returned.
        callback(copy)
        return copy
    }
}
