package com.norviro.app.core.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.di.ServiceLocator
import app.singbox.SingBoxController
import app.singbox.SingBoxStarter
import app.tun.Tun2SocksStarter
import app.tun.TunController
import com.norviro.app.core.xray.RoutingPreferences
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.ServerJsonCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The VPN: on a start with a server it brings up the VPN interface, sing-box on a loopback SOCKS
 * port and tun2socks on the interface; on [ACTION_DISCONNECT] it stops both and the interface.
 * Each step is broadcast as [ACTION_STATUS] with `status` (CONNECTING, CONNECTED, ERROR,
 * DISCONNECTED) and `server_name`.
 */
class NorviRoService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val singBox by lazy { SingBoxController(this) }
    internal val tun by lazy { TunController(this) }
    private var tunInterface: ParcelFileDescriptor? = null
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val previous = job
        if (intent?.action == ACTION_DISCONNECT) {
            job = scope.launch {
                previous?.cancelAndJoin()
                stopAll()
                broadcast("DISCONNECTED", "")
                stopSelf()
            }
            return START_NOT_STICKY
        }
        val server = intent?.getStringExtra(EXTRA_SERVER)?.let { ServerJsonCodec.decode(it).firstOrNull() }
            ?: return START_NOT_STICKY
        job = scope.launch {
            previous?.cancelAndJoin()
            connect(server)
        }
        return START_NOT_STICKY
    }

    private suspend fun connect(server: Server) {
        broadcast("CONNECTING", server.displayName)
        stopAll()
        val routing = storedRouting()
        val builder = Builder()
            .setSession(server.displayName)
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addAddress("fdfe:dcba:9876::1", 126)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer("1.1.1.1")
        // The cores' own traffic and the bypassed apps go around the VPN.
        (routing.bypassApps + packageName).forEach { app -> runCatching { builder.addDisallowedApplication(app) } }
        val descriptor = builder.establish()
        tunInterface = descriptor
        val up = descriptor != null &&
            SingBoxStarter(singBox, server, routing).start() &&
            Tun2SocksStarter(tun, descriptor.fd, singBox.credentials!!).start()
        if (up) {
            broadcast("CONNECTED", server.displayName)
        } else {
            stopAll()
            broadcast("ERROR", server.displayName)
        }
    }

    /** The routing settings the user stored (AppPreferences bypassRuFlow, bypassDomainsFlow, bypassIpsFlow, bypassAppsFlow). */
    @Suppress("UNCHECKED_CAST")
    private suspend fun storedRouting(): RoutingPreferences {
        val prefs = ServiceLocator.preferences(this)
        val bypassRussia = prefs.bypassRuFlow.first() as Boolean
        // Bypassing Russia also sends the Russian address ranges the GeoIP worker stored direct.
        val russianIps = if (bypassRussia) ServiceLocator.geoIpStore(this).cidrs() else emptyList()
        return RoutingPreferences(
            bypassRussia = bypassRussia,
            bypassDomains = prefs.bypassDomainsFlow.first() as List<String>,
            bypassIps = prefs.bypassIpsFlow.first() as List<String> + russianIps,
            bypassApps = prefs.bypassAppsFlow.first() as Set<String>,
        )
    }

    private fun stopAll() {
        tun.process?.stop()
        tun.process = null
        singBox.process?.stop()
        singBox.process = null
        tunInterface?.close()
        tunInterface = null
    }

    private fun broadcast(status: String, serverName: String) {
        sendBroadcast(
            Intent(ACTION_STATUS).setPackage(packageName)
                .putExtra("status", status)
                .putExtra("server_name", serverName)
        )
    }

    override fun onDestroy() {
        scope.cancel()
        stopAll()
        super.onDestroy()
    }

    companion object {
        const val ACTION_DISCONNECT = "com.norviro.app.DISCONNECT"
        const val ACTION_STATUS = "com.norviro.app.VPN_STATUS"
        const val EXTRA_SERVER = "server"
    }
}
