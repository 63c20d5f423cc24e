package app.servers.ui

import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.WithSubscriptionHost
import app.until
import com.norviro.app.core.vpn.NorviRoService
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.ServerJsonCodec
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServersTest : WithSubscriptionHost() {
    /**
     * Binding port 0 and closing at once leaves a port that nothing listens on, so a ping there
     * fails.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    /**
     * Only the name, country and port vary; the uuid reuses the name.
     */
    private fun server(name: String, country: String, port: Int = closedPort) =
        Server("vless|$name", name, OutboundProtocol.VLESS, "127.0.0.1", port, uuid = name, countryCode = country)

    private fun store(vararg servers: Server) = runBlocking {
        app.dataStore.edit {
            it[AppPreferences.cachedServersKey] = ServerJsonCodec.encode(servers.toList())
            // TCP makes the ping a direct connection to each stored server's port, which the ping
            // test below relies on.
            it[AppPreferences.pingMethodKey] = "TCP"
        }
    }

    /** The view model as the servers tab makes it, once its first ping of the stored servers is done. */
    private fun opened(count: Int): ServersViewModel {
        val vm = ServersViewModel(app)
        // Also waiting for the first ping to end means later state changes come from the test's
        // own actions.
        until("servers listed") { vm.state.value.filtered.size == count && !vm.state.value.isPinging }
        return vm
    }

    private fun ServersViewModel.shown() = state.value.filtered.map { it.remarks }

    @Test
    fun searchAndFavouritesFilterTheList() {
        val austin = server("Austin", "US")
        store(austin, server("Helsinki", "FI"), server("Berlin", "DE"))
        val vm = opened(3)
        // The order matches the country codes DE, FI, US ascending, not the stored order.
        assertEquals(listOf("Berlin", "Helsinki", "Austin"), vm.shown())
        // A leading space and lower case still match Helsinki, so the query is trimmed and matched
        // without regard to case.
        vm.search(" hel")
        assertEquals(listOf("Helsinki"), vm.shown())
        vm.search("nowhere")
        assertTrue(vm.shown().isEmpty())
        // Filtering narrows only filtered; servers keeps all three.
        assertEquals(3, vm.state.value.servers.size)
        vm.search("")
        // Action 0 on austin makes it a favourite, which moves it to the top once the list is
        // reordered.
        ServerActionHandler(vm, austin, 0)()
        until("favourite first") { vm.shown() == listOf("Austin", "Berlin", "Helsinki") }
        // With a single favourite, the stored value equals its id.
        assertEquals(austin.id, stored()[AppPreferences.favoriteServersKey])
    }

    @Test
    fun pingAllFillsLatenciesAndAutoSelectPicksTheFastest() {
        // Four empty responses are queued so that repeated pings of Fast keep getting answers.
        val up = MockWebServer().apply { repeat(4) { enqueue(MockResponse()) }; start() }
        // Takes the connection but never answers.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val fast = server("Fast", "FI", up.port)
        store(fast, server("Dead", "DE", silent.localPort))
        val vm = opened(2)
        val asked = up.requestCount
        ServerScreenActions(vm, 1)()
        // requestCount rising above the count taken after opening proves that a new ping reached
        // the server.
        until("pinged again") { up.requestCount > asked && !vm.state.value.isPinging }
        val pings = vm.state.value.servers.associate { it.remarks to it.pingMs }
        assertTrue(pings.toString(), pings.getValue("Fast") >= 0)
        // -1 marks a server that gave no answer.
        assertEquals(-1L, pings.getValue("Dead"))

        vm.autoSelectServer()
        until("selected") { vm.state.value.selectedServerId == fast.id && !vm.state.value.isAutoConnecting }
        // Auto-selection starts the VPN service, passing the chosen server in EXTRA_SERVER as a
        // one-element encoded list.
        val started = shadowOf(app).nextStartedService
        assertEquals(NorviRoService::class.java.name, started.component!!.className)
        assertEquals(fast.id, ServerJsonCodec.decode(started.getStringExtra(NorviRoService.EXTRA_SERVER)!!).single().id)

        // Replacing the stored list with a single RU server leaves nothing outside Russia to pick.
        store(server("Moscow", "RU"))
        vm.autoSelectServer()
        until("none outside Russia") { vm.state.value.errorMessage == "В подписке нет серверов вне РФ. Выберите страну вручную." }
        // Action 2 clears the error message.
        ServerScreenActions(vm, 2)()
        assertNull(vm.state.value.errorMessage)
        // An empty store gives the other failure message.
        store()
        vm.autoSelectServer()
        until("none at all") { vm.state.value.errorMessage == "Нет доступных серверов. Обновите подписку." }
        up.shutdown()
        silent.close()
    }

    private fun ServersViewModel.check(): RefreshNotice? {
        // Action 0 checks the subscription at the stored link again.
        ServerScreenActions(this, 0)()
        until("checked") { !state.value.isRefreshingSubscription }
        return state.value.refreshNotice
    }

    @Test
    fun subscriptionCheckShowsEachBanner() {
        val vm = opened(0)
        runBlocking { app.dataStore.edit { it[AppPreferences.subscriptionUrlKey] = "$base/base64" } }
        // The base64 route answers with a subscription of two servers.
        assertEquals(Success, vm.check())
        // The fetched servers are listed without a ping.
        until("fetched servers listed") { vm.shown().size == 2 }
        // The success banner goes by itself.
        runTest { DelayedDismissJob(vm, mutableStateOf(vm.state.value)).run() }
        assertNull(vm.state.value.refreshNotice)

        runBlocking { app.dataStore.edit { it[AppPreferences.subscriptionUrlKey] = "$base/gone" } }
        // A subscription the provider does not know gives SubscriptionLost with its message and
        // leaves errorMessage unset.
        assertEquals(SubscriptionLost("Подписка не найдена у провайдера"), vm.check())
        assertNull(vm.state.value.errorMessage)

        // With the host down the check fails, and the failure text is also written to
        // errorMessage.
        host.server.shutdown()
        val failure = vm.check() as Failure
        assertEquals(failure.message, vm.state.value.errorMessage)
        // Unlike Success, a Failure notice is still there after the delayed dismiss has run.
        runTest { DelayedDismissJob(vm, mutableStateOf(vm.state.value)).run() }
        assertEquals(failure, vm.state.value.refreshNotice)
    }
}
