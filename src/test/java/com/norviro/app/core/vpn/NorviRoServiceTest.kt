package com.norviro.app.core.vpn

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.api.VpnConnector
import app.compat.ServiceLauncher
import app.di.ServiceLocator
import app.prefs.AppPreferences
import app.prefs.dataStore
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.SecurityType
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.ServerJsonCodec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NorviRoServiceTest.VpnDevice::class])
class NorviRoServiceTest {

    /**
     * The host's part: Robolectric's Builder can't parse addresses and gives no VPN device, so the
     * addresses are taken as they are and establish() hands out a pipe.
     */
    @Implements(VpnService.Builder::class)
    class VpnDevice {
        @RealObject
        private lateinit var builder: VpnService.Builder

        @Implementation
        fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

        @Implementation
        fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

        @Implementation
        fun addDnsServer(address: String): VpnService.Builder = builder

        @Implementation
        fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().also { it[1].close() }[0]
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val statuses = LinkedBlockingQueue<Intent>()
    private val server = Server(
        id = "vless|vpn.example:443:u", remarks = "Frankfurt", protocol = OutboundProtocol.VLESS,
        address = "vpn.example", port = 443, uuid = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0",
        security = SecurityType.TLS, sni = "vpn.example",
    )

    @Before
    fun listen() {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { statuses.add(intent) }
        }, IntentFilter(NorviRoService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
    }

    /** Points the native library dir (a setting of the run) at a folder holding the given stand-ins. */
    private fun nativeLibraryDir(vararg cores: Pair<String, String>) {
        val dir = Files.createTempDirectory("native").toFile()
        for ((lib, core) in cores) {
            Files.createSymbolicLink(File(dir, lib).toPath(), File("stubs/bin/$core").absoluteFile.toPath())
        }
        app.applicationInfo.nativeLibraryDir = dir.path
    }

    private fun awaitStatus(): Intent {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            statuses.poll()?.let { return it }
            Thread.sleep(20)
        }
        fail("no status broadcast")
        throw AssertionError()
    }

    @Test
    fun connectRunsBothCoresAndDisconnectStopsThem() {
        nativeLibraryDir("libsingbox.so" to "sing-box", "libtun2socks.so" to "tun2socks")
        runBlocking { app.dataStore.edit { it[AppPreferences.bypassDomainsKey] = "bypass.example"; it[AppPreferences.bypassRuKey] = "true" } }
        ServiceLocator.geoIpStore(app).file.writeText("5.3.0.0/16")
        VpnConnector(29, app, Any()).connect(server)
        val service = Robolectric.buildService(NorviRoService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()

        assertEquals("CONNECTING", awaitStatus().getStringExtra("status"))
        val connected = awaitStatus()
        assertEquals("CONNECTED", connected.getStringExtra("status"))
        assertEquals("Frankfurt", connected.getStringExtra("server_name"))

        val config = JSONObject(File(app.filesDir, "singbox_config.json").readText())
        val rules = config.getJSONObject("route").getJSONArray("rules").toString()
        assertTrue("bypass.example" in rules && "5.3.0.0" in rules)
        val proxy = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", proxy.getString("type"))
        assertEquals("vpn.example", proxy.getString("server"))
        assertEquals(server.uuid, proxy.getString("uuid"))

        // The SOCKS port answers with the run's credentials and relays to a loopback target.
        val credentials = service.singBox.credentials!!
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { target ->
            thread { target.accept().use { it.getOutputStream().write(it.getInputStream().read() + 1) } }
            Socket("127.0.0.1", credentials.port).use { socket ->
                val out = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())
                val user = credentials.username.toByteArray()
                val pass = credentials.password.toByteArray()
                out.write(byteArrayOf(5, 1, 2))
                assertEquals(0x0502, input.readUnsignedShort())
                out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
                assertEquals(0x0100, input.readUnsignedShort())
                out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (target.localPort shr 8).toByte(), target.localPort.toByte(), 41))
                input.readFully(ByteArray(10))
                assertEquals(42, input.read())
            }
        }
        // tun2socks found the interface's descriptor open under the number it was given.
        val deadline = System.currentTimeMillis() + 5_000
        while (ShadowLog.getLogsForTag("tun2socks").none { it.msg.startsWith("tun2socks: device fd://") }) {
            assertTrue("tun2socks never reported its device", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }

        val cores = listOf(service.singBox.process!!, service.tun.process!!)
        ServiceLauncher.start(app, Intent(app, NorviRoService::class.java).setAction("com.norviro.app.DISCONNECT"))
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals("DISCONNECTED", awaitStatus().getStringExtra("status"))
        assertTrue(cores.none { it.isAlive() })
    }

    @Test
    fun missingCoreReportsError() {
        nativeLibraryDir()
        val intent = Intent(app, NorviRoService::class.java)
            .putExtra(NorviRoService.EXTRA_SERVER, ServerJsonCodec.encode(listOf(server)))
        val service = Robolectric.buildService(NorviRoService::class.java, intent).create().startCommand(0, 1).get()

        assertEquals("CONNECTING", awaitStatus().getStringExtra("status"))
        val error = awaitStatus()
        assertEquals("ERROR", error.getStringExtra("status"))
        assertEquals("Frankfurt", error.getStringExtra("server_name"))
        assertFalse(service.singBox.process?.isAlive() == true)
    }
}
