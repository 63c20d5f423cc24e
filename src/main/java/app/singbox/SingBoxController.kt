/*
 * Holds the sing-box process, its config file and the SOCKS credentials that the starter fills in,
 * and checks readiness by polling the local port.
 */
package app.singbox

import android.content.Context
import com.norviro.app.core.xray.SocksCredentials
import kotlinx.coroutines.delay
import app.process.CoreProcess
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

class SingBoxController(val context: Context) {
    var process: CoreProcess? = null
    var configFile: File? = null
    @Volatile var credentials: SocksCredentials? = null

    suspend fun waitForPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val proc = process
            if (proc == null || !proc.isAlive()) return false
            val ok = try {
                Socket().use { sock ->
                    sock.connect(InetSocketAddress("127.0.0.1", port), 500)
                }
                true
            } catch (e: Exception) {
                false
            }
            if (ok) return true
            delay(150L)
        }
        return false
    }

}
