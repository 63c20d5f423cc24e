/*
 * Covers the subscription repository with a SubscriptionHost served through StandInHosts under
 * /sub. The tests fetch and store a subscription and read every stored field back through the
 * preferences flows. They also check the fallback to cached servers when the host is down, that a
 * missing subscription is marked lost, that one device id is kept, and how each fixture format
 * under stubs/hosts/subscription is parsed. repository and prefs are getters, so each use asks
 * ServiceLocator again; both read the dataStore that the setup clears.
 */
package app.subscription2

import android.content.Context
import androidx.datastore.preferences.core.edit
import app.di.ServiceLocator
import app.prefs.dataStore
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.SecurityType
import com.norviro.app.data.model.SubscriptionResult
import com.norviro.app.data.model.SubscriptionStatus
import com.norviro.app.data.model.TransportType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.hosts.StandInHosts
import stubs.hosts.SubscriptionHost

@RunWith(RobolectricTestRunner::class)
class SubscriptionRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val host = StandInHosts(mapOf("sub" to SubscriptionHost()))
    private lateinit var base: String
    private val repository get() = ServiceLocator.subscriptionRepository(context)
    private val prefs get() = ServiceLocator.preferences(context)

    @Before
    fun setUp() {
        runBlocking { context.dataStore.edit { it.clear() } }
        // Every route the tests use sits under /sub, as the request paths show.
        base = host.start() + "/sub"
    }

    @After
    fun tearDown() = host.server.shutdown()

    @Test
    fun refreshStoresServersTrafficExpiryAndStatusAndReadsThemBack() = runBlocking {
        val link = "$base/base64"
        // The cast fails the test if the refresh returned an error.
        val subscription = (repository.refreshSubscription(link) as SubscriptionResult.Success).subscription
        assertEquals(listOf("fi.example.net", "us.example.net"), subscription.servers.map { it.address })
        assertEquals(SubscriptionStatus.OUT_OF_TRAFFIC, subscription.status)
        // The install is identified by its stored id.
        assertEquals(prefs.installIdFlow.first(), host.server.takeRequest().getHeader("X-HWID"))

        // A second read, through the stored preferences.
        assertEquals(subscription.servers, repository.loadStoredServers())
        // Used bytes equal the total, which matches the OUT_OF_TRAFFIC status.
        assertEquals(3221225472L, prefs.usedBytesFlow.first())
        assertEquals(3221225472L, prefs.totalBytesFlow.first())
        assertEquals(1893456000L, prefs.expireAtFlow.first())
        assertEquals(SubscriptionStatus.OUT_OF_TRAFFIC, prefs.subscriptionStatusFlow.first())
        assertEquals(subscription.statusMessage, prefs.subscriptionMessageFlow.first())
        assertTrue(subscription.statusMessage.isNotBlank())
        assertEquals(link, prefs.subscriptionUrlFlow.first())
        assertEquals("Demo VPN", prefs.vendorIdFlow.first())
        // lastUpdated is in milliseconds and the stored fetch time in seconds, hence the division.
        assertEquals(subscription.lastUpdated / 1000, prefs.lastFetchAtFlow.first())

        // refresh(null) fetches the stored link again.
        assertTrue(repository.refresh(null) is SubscriptionResult.Success)
        // This is the second request, the one from refresh(null), since the first was taken above.
        assertEquals("/sub/base64", host.server.takeRequest().path)
    }

    @Test
    fun failingRefreshReturnsTheCachedServers() = runBlocking {
        val stored = (repository.refreshSubscription("$base/base64") as SubscriptionResult.Success).subscription.servers
        // With the host down, refreshSubscription(null) falls back to the stored link and fails.
        host.server.shutdown()
        val error = repository.refreshSubscription(null) as SubscriptionResult.Error
        assertEquals(stored, error.cachedServers)
        // A network failure does not count as a lost subscription.
        assertFalse(error.isSubscriptionLost)
    }

    @Test
    fun notFoundMarksTheSubscriptionLost() = runBlocking {
        // Nothing was cached before this fetch, so cachedServers is empty.
        val error = repository.fetchSubscription("$base/gone") as SubscriptionResult.Error
        assertTrue(error.isSubscriptionLost)
        assertTrue(error.cachedServers.isEmpty())
    }

    @Test
    fun hwidIsCreatedOnceAndStored() = runBlocking {
        val id = ServiceLocator.deviceIdProvider(context).getOrCreateId()
        // A second provider over the same preferences returns the stored id instead of making a
        // new one.
        assertEquals(id, app.session.DeviceIdProvider(prefs).getOrCreateId())
        assertEquals(id, prefs.hwidFlow.first())
    }

    /**
     * Fixture paths are relative to the working directory the tests run in.
     */
    private fun parse(name: String) = repository.parseServers(File("stubs/hosts/subscription/$name.txt").readText())

    @Test
    fun parseServersSkipsTheUnusableItemOfEachFormat() {
        val outbounds = parse("outbounds")
        // Each fixture holds an item the parser skips, so only the usable entries remain.
        assertEquals(listOf("uk.example.net", "wg.example.net"), outbounds.map { it.address })
        assertEquals(SecurityType.REALITY, outbounds[0].security)
        assertEquals("PK", outbounds[0].publicKey)
        assertEquals(OutboundProtocol.WIREGUARD, outbounds[1].protocol)
        assertEquals("PEERPUBLICKEY", outbounds[1].wireguardPeerPublicKey)

        val flat = parse("flat")
        assertEquals(listOf("se.example.net", "jp.example.net", "pl.example.net", "fr.example.net"), flat.map { it.address })
        assertEquals(SecurityType.REALITY, flat[0].security)
        assertEquals(8388, flat[1].port)
        assertEquals(TransportType.WS, flat[3].network)
        assertEquals("/ws", flat[3].path)

        val lines = parse("lines")
        assertEquals(listOf("de.example.net", "nl.example.net"), lines.map { it.address })
        assertEquals("cdn.example.net", lines[1].host)

        val base64 = parse("base64")
        assertEquals(listOf(OutboundProtocol.VLESS, OutboundProtocol.SHADOWSOCKS), base64.map { it.protocol })
        assertEquals("grpc", base64[0].serviceName)
    }
}
