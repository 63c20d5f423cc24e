/*
 * Runs the background workers end to end against loopback HTTP servers under Robolectric. The
 * first test schedules the periodic subscription work and has WorkManager's test driver fire it.
 * It then checks the fetched servers and the server written to preferences. The second checks that
 * starting the activity schedules that work at the stored interval. The third calls the GeoIP
 * worker directly, once with its source up and once with it shut down.
 */
package com.norviro.app.worker

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.di.Backend
import app.di.ServiceLocator
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.until
import com.norviro.app.MainActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.hosts.GeoIpHost
import stubs.hosts.StandInHosts
import stubs.hosts.SubscriptionHost

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Empties the preference store before each test so values written by one test don't reach the
     * next.
     */
    @Before
    fun clear() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    @Test
    fun scheduledSubscriptionWorkerRefreshesAndSelectsTheFastestServer() = runBlocking {
        // Only this server's port matters: it is the reachable server listed in the subscription.
        val up = MockWebServer().apply { enqueue(MockResponse()); start() }
        // Listens on loopback but never accepts or answers; the test expects the server on this
        // port not to be chosen.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val dir = Files.createTempDirectory("sub").toFile()
        // Germany (silent port) comes first and Finland (answering port) second; the assertions
        // below rely on this order.
        File(dir, "mine.txt").writeText(
            "vless://a@127.0.0.1:${silent.localPort}?type=tcp#Germany\nvless://b@127.0.0.1:${up.port}?type=tcp#Finland\n"
        )
        val host = StandInHosts(mapOf("sub" to SubscriptionHost(dir)))
        // SubscriptionHost answers from the last path segment, so "/sub/mine" serves mine.txt from
        // dir.
        val link = host.start() + "/sub/mine"
        context.dataStore.edit {
            it[AppPreferences.subscriptionUrlKey] = link
            // TCP pinging makes the worker connect to the two loopback ports.
            it[AppPreferences.pingMethodKey] = "TCP"
        }
        // With the SynchronousExecutor, work runs on the calling thread as soon as the test driver
        // releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        SubscriptionWorkerScheduler(context).schedule()
        // single() fails unless scheduling left exactly one unique work entry.
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SubscriptionWorker.WORK_NAME).get().single().id
        // Marks constraints and the period as met, so the periodic work runs now instead of after
        // its interval.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }

        val prefs = ServiceLocator.preferences(context)
        // Suspends until a non-empty id is stored, giving up after 15 seconds.
        val selected = withTimeout(15_000) { prefs.lastSelectedServerIdFlow.first { it != "" } }
        val stored = ServiceLocator.subscriptionRepository(context).loadStoredServers()
        assertEquals(listOf("Germany", "Finland"), stored.map { it.remarks })
        // Index 1 is Finland, the only server that answers.
        assertEquals(stored[1].id, selected)
        host.server.shutdown()
        up.shutdown()
        silent.close()
    }

    @Test
    fun startSchedulesTheSubscriptionWorkAtTheStoredInterval() {
        runBlocking { context.dataStore.edit { it[AppPreferences.updateIntervalHoursKey] = 6 } }
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Creating, starting and resuming MainActivity is what schedules the work in this test.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SubscriptionWorker.WORK_NAME)
        // Scheduling may finish after setup returns, so wait for the entry.
        until("the work scheduled") { work.get().isNotEmpty() }
        // 6 hours gives 21,600,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(6), work.get().single().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun geoIpWorkerStoresTheRangesAndRetriesWhenTheSourceFails() = runBlocking {
        val host = StandInHosts(mapOf("geoip" to GeoIpHost()))
        // Points the worker's requests at the loopback server, where "/geoip/..." reaches
        // GeoIpHost.
        Backend.baseUrl = host.start()
        // Builds the worker so doWork can be called directly, without WorkManager.
        val worker = TestListenableWorkerBuilder<GeoIpRefreshWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val stored = ServiceLocator.geoIpStore(context).file.readLines()
        assertEquals(10, stored.size)
        assertEquals("5.3.0.0/16", stored.first())

        host.server.shutdown()
        // With the source down, the worker asks for a retry.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        // The failed attempt must leave the stored ranges untouched.
        assertEquals(stored, ServiceLocator.geoIpStore(context).file.readLines())
    }
}
