/*
 * Robolectric tests of HomeViewModel against the local subscription host from WithSubscriptionHost
 * and the VPN service's status broadcasts. Each test seeds storage first, then builds the view
 * model, then polls with until, because the view model's work runs on the main looper. The tests
 * cover the subscription header and its refresh, and the connect flow that picks a server and
 * follows broadcast statuses. They also cover the toggle that connects, disconnects, or refreshes
 * a blocked subscription instead.
 */
package app.home

import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import app.actions.ConnectCallback
import app.di.ServiceLocator
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.ui.components.ConnectionState
import app.WithSubscriptionHost
import app.until
import com.norviro.app.MainActivity
import com.norviro.app.core.vpn.NorviRoService
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.ServerJsonCodec
import com.norviro.app.data.model.SubscriptionStatus
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HomeTest : WithSubscriptionHost() {

    @Test
    fun headerShowsTheStoredSubscriptionAndRefreshes() {
        // The subscription is fetched and stored before the view model exists, so the header must
        // come from storage; this is the host's first request.
        runBlocking { ServiceLocator.subscriptionRepository(app).refreshSubscription("$base/base64") }
        val vm = HomeViewModel(app)
        until("header filled") { vm.uiState.value.subscriptionTitle.isNotEmpty() }
        val state = vm.uiState.value
        assertEquals("Demo VPN", state.subscriptionTitle)
        // Used equals total here, matching the OUT_OF_TRAFFIC status asserted below.
        assertEquals(3221225472L, state.subscriptionUsedBytes)
        assertEquals(3221225472L, state.subscriptionTotalBytes)
        assertEquals(1893456000L, state.subscriptionExpireAt)
        assertEquals(SubscriptionStatus.OUT_OF_TRAFFIC, state.subscriptionStatus)
        assertEquals("Закончился трафик. Пополните подписку у провайдера.", state.subscriptionMessage)
        assertTrue(state.subscriptionLastFetchAt > 0)

        vm.refreshSubscriptionNow()
        // requestCount 2 means the setup fetch plus this manual refresh; waiting for
        // isRefreshingSubscription to clear makes sure the refresh has ended.
        until("refreshed") { host.server.requestCount == 2 && !vm.uiState.value.isRefreshingSubscription }

        // With the host down the next refresh fails: errorMessage must be set while the stored
        // title stays.
        host.server.shutdown()
        vm.refreshSubscriptionNow()
        until("failure shown") { vm.uiState.value.errorMessage != null && !vm.uiState.value.isRefreshingSubscription }
        assertEquals("Demo VPN", vm.uiState.value.subscriptionTitle)
    }

    private fun status(value: String) {
        // setPackage makes the broadcast explicit for this app; each status names the server Fast,
        // matching the error text asserted later.
        app.sendBroadcast(Intent(NorviRoService.ACTION_STATUS).setPackage(app.packageName).putExtra("status", value).putExtra("server_name", "Fast"))
    }

    @Test
    fun connectAutoSelectsThenTheServiceBroadcastsDriveTheState() {
        // A local listening server supplies the port of the cached server.
        val up = MockWebServer().apply { repeat(2) { enqueue(MockResponse()) }; start() }
        val fast = Server("vless|fast", "Fast", OutboundProtocol.VLESS, "127.0.0.1", up.port, uuid = "u", countryCode = "FI")
        runBlocking {
            app.dataStore.edit {
                it[AppPreferences.cachedServersKey] = ServerJsonCodec.encode(listOf(fast))
                it[AppPreferences.pingMethodKey] = "TCP"
            }
        }
        val vm = HomeViewModel(app)
        until("servers shown") { vm.uiState.value.servers.size == 1 }
        // No server is chosen yet, which is the case the connect callback handles by
        // auto-selecting.
        assertEquals(null, vm.uiState.value.currentServer)

        // After the VPN permission: no server is chosen, so the fastest is picked and connected.
        ConnectCallback(2, vm.viewModelScope, vm)()
        until("selected") { vm.uiState.value.selectedServerId == fast.id && !vm.uiState.value.isAutoSelecting }
        // The started service intent carries the chosen server, encoded as a one-element list in
        // EXTRA_SERVER.
        val started = shadowOf(app).nextStartedService
        assertEquals(fast.id, ServerJsonCodec.decode(started.getStringExtra(NorviRoService.EXTRA_SERVER)!!).single().id)

        status("CONNECTING")
        until("connecting") { vm.uiState.value.connectionState == ConnectionState.CONNECTING }
        status("CONNECTED")
        until("connected") { vm.uiState.value.connectionState == ConnectionState.CONNECTED }
        // The card is captured while connected so the check after ERROR can see it replaced;
        // assertNotSame compares identity, not content.
        val card = vm.accessKeyCardUpdater.value
        status("ERROR")
        until("failed") { vm.uiState.value.connectionState == ConnectionState.DISCONNECTED }
        assertEquals("Connection failed: Fast", vm.uiState.value.errorMessage)
        assertNotSame(card, vm.accessKeyCardUpdater.value)
        // CONNECTED and DISCONNECTED are sent back to back, and only the final state is awaited.
        status("CONNECTED")
        status("DISCONNECTED")
        until("disconnected") { vm.uiState.value.connectionState == ConnectionState.DISCONNECTED }
        up.shutdown()
    }

    @Test
    fun toggleConnectsDisconnectsAndRefreshesWhileTheStatusBlocks() {
        val fast = Server("vless|fast", "Fast", OutboundProtocol.VLESS, "127.0.0.1", 443, uuid = "u", countryCode = "FI")
        runBlocking {
            ServiceLocator.subscriptionRepository(app).refreshSubscription("$base/base64")
            app.dataStore.edit {
                it[AppPreferences.cachedServersKey] = ServerJsonCodec.encode(listOf(fast))
                it[AppPreferences.subscriptionStatusKey] = "ACTIVE"
            }
        }
        // A null prepare result means VpnService.prepare reports the permission as granted, so the
        // toggle can start the service directly.
        ShadowVpnService.setPrepareResult(null)
        // The activity is only built, not created; it is passed into the toggle events.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val vm = HomeViewModel(app)
        until("servers shown") { vm.uiState.value.servers.isNotEmpty() }
        vm.handleUserIntent(UserEvent.ServerToggled(fast.id, ConnectionState.DISCONNECTED, activity))
        // peek waits without consuming; nextStartedService then takes the intent so the next check
        // sees only later starts.
        until("connect asked") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(fast.id, ServerJsonCodec.decode(shadowOf(app).nextStartedService.getStringExtra(NorviRoService.EXTRA_SERVER)!!).single().id)
        vm.handleUserIntent(UserEvent.ServerToggled(fast.id, ConnectionState.CONNECTED, activity))
        until("disconnect asked") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(NorviRoService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)

        // Expired: the button fetches the subscription again (out of traffic now) instead of connecting.
        runBlocking { app.dataStore.edit { it[AppPreferences.subscriptionStatusKey] = "EXPIRED" } }
        until("blocked") { vm.uiState.value.subscriptionStatus == SubscriptionStatus.EXPIRED }
        vm.handleUserIntent(UserEvent.ServerToggled(fast.id, ConnectionState.DISCONNECTED, activity))
        until("refreshed") { vm.uiState.value.subscriptionStatus == SubscriptionStatus.OUT_OF_TRAFFIC }
        // No service was started: the blocked toggle only refreshed the subscription.
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
