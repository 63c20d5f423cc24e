package app.tasks

import android.content.Context
import androidx.datastore.preferences.core.edit
import app.di.ServiceLocator
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.vpn.SelectedServer
import app.vpn.SelectionFailure
import app.vpn.pickFastest
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.ServerJsonCodec
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * pingMs defaults to -1, the value that marks a server as unreachable.
 */
private fun server(name: String, port: Int, country: String = "", pingMs: Long = -1) =
    Server("vless|$name", name, OutboundProtocol.VLESS, "127.0.0.1", port, uuid = name, countryCode = country, pingMs = pingMs)

@RunWith(RobolectricTestRunner::class)
class ServerHolderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun clear() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    @Test
    fun pingAllByTcpMeasuresTheAnsweringServerAndMarksTheSilentOneUnreachable() = runBlocking {
        val up = MockWebServer().apply { enqueue(MockResponse()); start() }
        // Takes the connection but never answers.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        context.dataStore.edit {
            it[AppPreferences.cachedServersKey] = ServerJsonCodec.encode(listOf(server("up", up.port), server("down", silent.localPort)))
            it[AppPreferences.pingMethodKey] = "TCP"
        }
        ServiceLocator.serverSelector(context).refresh()
        val pinged = ServiceLocator.subscriptionServerSelector(context).servers.value.associate { it.remarks to it.pingMs }
        assertTrue(pinged.toString(), pinged.getValue("up") >= 0)
        assertEquals(-1L, pinged.getValue("down"))
        // Even the TCP method sends an HTTP GET to the server's port, as the recorded request
        // shows.
        assertEquals("GET", up.takeRequest().method)
        up.shutdown()
        silent.close()
    }

    @Test
    fun proxyPingGoesThroughTheCoreToTheTarget() = runBlocking {
        val native = Files.createTempDirectory("native")
        // The core is loaded from nativeLibraryDir as libsingbox.so, so a symlink there points it
        // at the binary under stubs/bin.
        Files.createSymbolicLink(native.resolve("libsingbox.so"), File("stubs/bin/sing-box").absoluteFile.toPath())
        context.applicationInfo.nativeLibraryDir = native.toString()
        val target = MockWebServer().apply { enqueue(MockResponse().setResponseCode(204)); start() }
        context.dataStore.edit {
            it[AppPreferences.cachedServersKey] = ServerJsonCodec.encode(listOf(server("proxied", 443)))
            // The ping target decides where the proxied request goes; only its path is checked
            // below.
            it[AppPreferences.pingTargetKey] = target.url("/generate_204").toString()
        }
        ServiceLocator.serverSelector(context).refresh()
        val pinged = ServiceLocator.subscriptionServerSelector(context).servers.value.single()
        assertTrue(pinged.pingMs >= 0)
        assertEquals("/generate_204", target.takeRequest().path)
        // No pingcfg_ file is left in filesDir once the ping is done.
        assertTrue(context.filesDir.listFiles()!!.none { it.name.startsWith("pingcfg_") })
        target.shutdown()
    }

    @Test
    fun theFastestReachableServerOutsideRussiaIsPicked() {
        val slow = server("slow", 1, "DE", 80)
        val fast = server("fast", 2, "NL", 20)
        val russian = server("ru", 3, "RU", 5)
        // dead has pingMs -1 and ru is in RU, so fast at 20 beats slow at 80, even though ru is
        // faster at 5.
        assertEquals(SelectedServer(fast), pickFastest(listOf(slow, server("dead", 4), russian, fast)))
        // A list holding only a Russian server gives NoServersOutsideRussia.
        assertEquals(SelectionFailure.NoServersOutsideRussia, pickFastest(listOf(russian)))
        // Setting RU aside leaves dead, which is unreachable, so the result is NoServersAvailable;
        // the outside-Russia failure comes only when no server outside RU exists at all.
        assertEquals(SelectionFailure.NoServersAvailable, pickFastest(listOf(server("dead", 4), russian)))
        assertEquals(SelectionFailure.NoServersAvailable, pickFastest(emptyList()))
    }
}
