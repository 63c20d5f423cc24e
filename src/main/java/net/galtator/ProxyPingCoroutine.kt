/*
 * Writes the config text to a file and starts the core process with it. It then waits up to 4000
 * ms for the local SOCKS port and times a GET sent through that port. A failed start, a port that
 * never opens, a bad URL or any request exception gives -1.
 */
package net.galtator

import client.ApiClient
import com.norviro.app.core.xray.SocksCredentials
import kotlinx.coroutines.CoroutineScope
import app.process.CoreProcess
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/**
 * 通过代理连接探测真实可用性。
 * 使用 HttpURLConnection + SOCKS proxy 直接连接，无需额外依赖。
 */
class ProxyPingCoroutine(
    val configFile: File,
    val configText: String,
    val processRunner: CoreProcess,
    val apiClient: ApiClient,
    val credentials: SocksCredentials,
    val url: String
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        // The file must be written before start, because the process is pointed at its path.
        configFile.writeText(configText)
        val args = listOf(
            "run",
            "-c",
            configFile.absolutePath
        )
        if (!processRunner.start(args, waitMillis = 250L)) {
            return -1L
        }

        val ready = apiClient.waitForPort(processRunner, credentials.port, 4000L)
        return if (ready) {
            probeViaSocks(credentials.port, url)
        } else {
            -1L
        }
    }

    private fun probeViaSocks(port: Int, url: String): Long {
        val normalizedUrl = url.trim().let { raw ->
            when {
                raw.startsWith("http://") -> raw
                raw.startsWith("https://") -> raw
                else -> "https://$raw"
            }
        }
        // A malformed URL returns -1 before any connection is attempted.
        val target = runCatching { URL(normalizedUrl) }.getOrNull() ?: return -1L

        val proxy = Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress("127.0.0.1", port)
        )

        // The clock starts before opening the connection, so the result includes the proxy
        // handshake, TLS for https and the response headers.
        val start = System.currentTimeMillis()
        return try {
            val connection = target.openConnection(proxy) as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "SampleApp-Ping/1.0")
            try {
                // Only the arrival of a status line matters. Redirects are not followed, so a 3xx
                // also counts.
                connection.responseCode
                System.currentTimeMillis() - start
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            -1L
        }
    }
}
