package app.tasks

import app.prefs.AppPreferences
import app.vpn.ServerSelection
import app.vpn.ServerSelector
import app.vpn.SelectedServer
import app.vpn.pickFastest
import client.ApiClient
import client.PingClient
import com.norviro.app.data.model.Server
import java.net.InetAddress
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import net.galtator.DEFAULT_PING_TARGET
import net.galtator.PingAllCoroutine
import net.galtator.PingMethod
import net.galtator.ServerPingCoroutine

/**
 * Pings the stored servers by the stored ping method and publishes the results to [selector];
 * picks the fastest of them.
 */
class ServerHolder(
    private val apiClient: ApiClient,
    private val selector: ServerSelector,
    private val prefs: AppPreferences,
    private val timeoutMs: Long = 5_000L
) {
    private val pingClient = PingClient(apiClient.ioDispatcher)

    /** Reloads the stored servers and pings them all. */
    suspend fun refresh() {
        selector.refresh()
        measure(selector.servers.value)
    }

    /**
     * Pings [servers] at once by the stored method, publishing the results: PROXY_GET/PROXY_HEAD
     * through the proxy core to the ping target (each result published as it comes), TCP to the
     * server's port, ICMP as an echo to its address.
     */
    private suspend fun measure(servers: List<Server>) {
        val stored = prefs.pingMethodFlow.first() as String
        val method = PingMethod.entries.firstOrNull { it.name == stored } ?: PingMethod.PROXY_GET
        val target = (prefs.pingTargetFlow.first() as String).ifBlank { DEFAULT_PING_TARGET }
        val measured = coroutineScope {
            when (method) {
                PingMethod.TCP -> PingAllCoroutine(ArrayList(servers), pingClient, timeoutMs).invoke(this)
                PingMethod.ICMP -> servers.map { async { echo(it) } }.awaitAll()
                else -> servers.map {
                    async(block = ServerPingCoroutine(it, apiClient, target, timeoutMs) { s -> selector.publish(listOf(s)) })
                }.awaitAll()
            }
        }
        selector.publish(measured)
    }

    private suspend fun echo(server: Server): Server = withContext(apiClient.ioDispatcher) {
        val start = System.currentTimeMillis()
        val answered = runCatching { InetAddress.getByName(server.address).isReachable(timeoutMs.toInt()) }
        server.copy(pingMs = if (answered.getOrDefault(false)) System.currentTimeMillis() - start else -1L)
    }

    /**
     * Picks the fastest of [servers] by their pings (those never pinged are pinged first) and
     * stores it as the selected server.
     */
    suspend fun autoSelect(servers: List<Server>): ServerSelection {
        val unmeasured = servers.filter { it.id !in selector.ping.value }
        if (unmeasured.isNotEmpty()) measure(unmeasured)
        val result = pickFastest(selector.withPings(servers))
        if (result is SelectedServer) selector.saveSelectedServer(result.server)
        return result
    }

    /** Pings the stored servers, then picks and stores the fastest. */
    suspend fun selectFastest(): ServerSelection {
        refresh()
        return autoSelect(selector.servers.value)
    }
}
