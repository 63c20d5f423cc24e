/*
 * Probes one server end to end. It checks the address and port, locates the core binary, and
 * builds a config around fresh random SOCKS credentials. It then runs ProxyPingCoroutine under
 * timeoutMillis. A check, lookup or build failure and a timeout all yield -1, and once the probe
 * starts, the config file and process are cleaned up on every exit.
 */
package net.galtator

import android.util.Log
import app.singbox.buildSingBoxConfig
import app.tasks.findBinary
import client.ApiClient
import com.norviro.app.core.xray.RoutingPreferences
import com.norviro.app.core.xray.SocksCredentials
import com.norviro.app.data.model.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import app.process.CoreProcess
import java.io.File

/**
 * 通过真实 sing-box 内核进行代理连接检测。
 * 每次检测独立启动 sing-box 进程，构建专属配置，测量通过代理的真实连通延迟。
 */
class SingBoxPingCoroutine(
    val server: Server,
    val apiClient: ApiClient,
    val timeoutMillis: Long,
    val url: String
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        if (server.address.isBlank()) {
            return -1L
        }
        val port = server.port
        // Only ports 1 to 65535 pass; 0 or 65536 returns -1.
        if (port !in 1 until 65536) {
            return -1L
        }
        val context = apiClient.appContext
        val coreBinary = findBinary(
            context,
            "libsingbox.so",
            "singbox",
            "sing-box"
        )
        if (coreBinary == null) {
            Log.e("proxy-ping", "sing-box binary not found")
            return -1L
        }
        val creds = SocksCredentials.random()
        val configJson = try {
            buildSingBoxConfig(
                server,
                creds,
                RoutingPreferences(),
                false
            )
        } catch (e: Exception) {
            Log.w(
                "proxy-ping",
                "config build failed for ${server.address}: ${e.message}"
            )
            return -1L
        }

        // The file name carries the random SOCKS port, so probes with different credentials write
        // different files.
        val cfgFile = File(
            context.filesDir,
            "pingcfg_${creds.port}.json"
        )
        val runner = CoreProcess(
            "proxy-ping",
            coreBinary,
            context.filesDir
        )

        try {
            // The time limit covers the file write, process start, port wait and request together.
            // On expiry this returns null, which becomes -1.
            val result = withTimeoutOrNull(
                timeoutMillis,
                ProxyPingCoroutine(
                    cfgFile,
                    configJson,
                    runner,
                    apiClient,
                    creds,
                    url
                )
            )
            return result ?: -1L
        } finally {
            // Cleanup runs in finally, so it also happens on timeout and cancellation.
            cleanup(cfgFile, runner)
        }
    }

    /**
     * Each step has its own try, so a failure while stopping the process still lets the file be
     * deleted.
     */
    private fun cleanup(f: File, runner: CoreProcess) {
        try {
            runner.stop()
        } catch (_: Exception) {
        }
        try {
            f.delete()
        } catch (_: Exception) {
        }
    }
}
