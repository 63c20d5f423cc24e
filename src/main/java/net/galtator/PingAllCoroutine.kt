package net.galtator

import client.PingClient
import com.norviro.app.data.model.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 并发探测服务器列表的延迟。
 * 返回更新后的延迟列表。
 */
class PingAllCoroutine(
    val servers: ArrayList<Server>,
    val pingClient: PingClient,
    val timeoutMillis: Long
) : suspend (CoroutineScope) -> List<Server> {

    override suspend fun invoke(scope: CoroutineScope): List<Server> {
        // Every probe is started before any is awaited, so they run concurrently on
        // pingClient.dispatcher. awaitAll keeps the input order and returns an empty list for no
        // servers.
        val probes = ArrayList<Deferred<Server>>(servers.size)
        for (server in servers) {
            probes.add(
                scope.async(pingClient.dispatcher, block = ServerLatencyCoroutine(pingClient, server, timeoutMillis))
            )
        }
        return probes.awaitAll()
    }
}
