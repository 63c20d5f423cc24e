/*
 * Launches sing-box for one server. It clears any earlier process, config and credentials on the
 * controller, then writes a config with fresh random SOCKS credentials. It starts the binary with
 * run -c and waits up to 7 seconds for its SOCKS port.
 */
package app.singbox

import android.util.Log
import app.tasks.findBinary
import com.norviro.app.core.xray.RoutingPreferences
import com.norviro.app.core.xray.SocksCredentials
import com.norviro.app.data.model.Server
import app.process.CoreProcess
import java.io.File

class SingBoxStarter(
    private val controller: SingBoxController,
    private val server: Server,
    private val preferences: RoutingPreferences,
) {
    suspend fun start(): Boolean {
        controller.process?.stop()
        controller.process = null
        controller.configFile?.delete()
        controller.configFile = null
        controller.credentials = null

        val binary = findBinary(controller.context, "libsingbox.so", "singbox", "sing-box") ?: run {
            Log.e("sing-box", "sing-box binary not found in jniLibs nor assets")
            return false
        }

        val credentials = SocksCredentials.random()
        controller.credentials = credentials

        val configText = buildSingBoxConfig(
            server = server,
            credentials = credentials,
            routing = preferences,
            true,
        )
        val configFile = File(controller.context.filesDir, "singbox_config.json")
            .also { it.writeText(configText) }

        controller.configFile = configFile

        // The process is stored on the controller before it starts, so the next start call can
        // stop it.
        val process = CoreProcess("sing-box", binary, controller.context.filesDir)
            .also { controller.process = it }

        val started = process.start(listOf("run", "-c", configFile.absolutePath))
        if (!started) return false
        // If the port never opens, the process is stopped and dropped; the config file and
        // credentials stay on the controller.
        if (!controller.waitForPort(credentials.port, 7000L)) {
            Log.e("sing-box", "sing-box did not start listening on 127.0.0.1:${credentials.port} in time")
            process.stop()
            controller.process = null
            return false
        }
        return true
    }


}
