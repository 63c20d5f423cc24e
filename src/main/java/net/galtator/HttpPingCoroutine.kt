/*
 * Times one plain HTTP request to host and port with the given method, returning elapsed
 * milliseconds or -1.
 */
package net.galtator

import kotlinx.coroutines.CoroutineScope
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Measures the time of a plain HTTP request to [host]:[port]; -1 on failure.
 * A refused connection that fails before the timeout still counts as a latency.
 */
class HttpPingCoroutine(
    val host: String,
    val port: Int,
    val method: String,
    val timeoutMillis: Long
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        val timeout = timeoutMillis
        val latencyMs: Long = try {
            val url = URL("http://$host:$port/")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = method
            // The same value caps the connect phase, and the read phase is fixed at 1000 ms.
            conn.connectTimeout = timeout.toInt()
            conn.readTimeout = 1_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "SampleApp-Ping/1.0")
            var ms: Long
            try {
                val t0 = System.currentTimeMillis()
                // Reading responseCode opens the connection and sends the request. Any status,
                // including 3xx, counts as success.
                val code = runCatching { conn.responseCode }
                ms = System.currentTimeMillis() - t0
                val err = code.exceptionOrNull()
                if (code.isFailure) {
                    // With a 2000 ms timeout, a ConnectException after 30 ms gives 30; one after
                    // 2000 ms or more gives -1.
                    ms = if (err is ConnectException) {
                        if (ms >= timeout) -1L else ms
                    } else {
                        -1L
                    }
                }
            } finally {
                // Disconnect runs even when timing fails.
                conn.disconnect()
            }
            ms
        } catch (_: Exception) {
            -1L
        }
        return latencyMs
    }
}
