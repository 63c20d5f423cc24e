/*
 * Robolectric tests of InstallViewModel's update flow against a local UpdateServer: the check, the
 * offer, the download, and the handoff to the package installer or to the install-permission
 * settings. checked points Backend.baseUrl at the server, builds the view model and runs its state
 * observer. settle waits until viewModelScope has no running children. confirm presses the
 * dialog's button while recording each state it sees.
 */
package app.install

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import app.di.Backend
import client.ApiClient
import connection.UpdateDownloadProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.hosts.StandInHosts
import stubs.hosts.UpdateServer
import update.UpdateOffer
import update.UpdateIdle
import update.UpdateMessage

@RunWith(RobolectricTestRunner::class)
class InstallViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 200 000 bytes whose values cycle from 0 to 250, compared byte for byte with what the
     * installer's URI returns.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    private lateinit var hosts: StandInHosts

    @After
    fun stop() {
        hosts.server.shutdown()
        // FileProvider keeps each authority's root dirs in a static cache, and every Robolectric
        // test has its own cache dir: forget the last test's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The view model as the app makes it, after its update check ran (the observer started twice). */
    private fun checked(version: String, apk: ByteArray? = this.apk): InstallViewModel {
        // A new server per test, serving the given version, the description and the apk, which is
        // null in the failed-download test.
        hosts = StandInHosts(mapOf("update" to UpdateServer(version, "Исправления", apk)))
        // Backend.baseUrl is global, so each test sets it before the view model's ApiClient makes
        // calls.
        Backend.baseUrl = hosts.start()
        val vm = InstallViewModel(ApiClient(app))
        repeat(2) { runBlocking { (InstallStateObserver(vm, null) as suspend CoroutineScope.() -> Unit)(this) } }
        settle(vm)
        return vm
    }

    private fun settle(vm: InstallViewModel) {
        // The view model's coroutines are children of this job; an empty children list means all
        // launched work has ended.
        val job = vm.viewModelScope.coroutineContext.job
        repeat(500) {
            // viewModelScope dispatches on the main thread, which under Robolectric runs only when
            // the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            if (job.children.none()) return
            Thread.sleep(10)
        }
        fail("update work still running")
    }

    /** Confirms the offered update as the dialog's button does; returns the states seen. */
    private fun confirm(vm: InstallViewModel, canInstall: Boolean): List<Any> {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        val seen = mutableListOf<Any>()
        // Unconfined collection records each value as the StateFlow hands it over, though a
        // StateFlow can still skip values that change faster than they are collected.
        val watch = vm.installStateFlow.onEach { seen.add(it) }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        ClickAction(vm, 1)()
        settle(vm)
        watch.cancel()
        return seen
    }

    @Test
    fun newerVersionIsOfferedOnce() {
        val vm = checked("1.1.0")
        val offer = vm.installStateFlow.value as UpdateOffer
        assertEquals("1.1.0", offer.info.version)
        assertEquals("Исправления", offer.info.description)
        // Despite two observer runs, only one request reached the server.
        assertEquals(1, hosts.server.requestCount)
    }

    @Test
    fun sameVersionStaysIdle() {
        assertEquals(UpdateIdle, checked("1.0.0").installStateFlow.value)
        assertEquals(1, hosts.server.requestCount)
    }

    @Test
    fun confirmDownloadsThenStartsInstaller() {
        val vm = checked("1.1.0")
        val seen = confirm(vm, canInstall = true)
        // The last progress report names the offered version and reaches 100.
        assertEquals(UpdateDownloadProgress("1.1.0", 100), seen.filterIsInstance<UpdateDownloadProgress>().last())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer must be allowed to read the content: URI of the downloaded file.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(installer.data!!)!!.readBytes())
    }

    @Test
    fun withoutPermissionOpensSettingsInstead() {
        val vm = checked("1.1.0")
        confirm(vm, canInstall = false)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.action)
        // The settings screen opens on this app's own package: URI.
        assertEquals("package:com.norviro.app", settings.dataString)
        // Only the settings screen was started, not the installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedDownloadShowsMessage() {
        val vm = checked("1.1.0", apk = null)
        confirm(vm, canInstall = true)
        assertTrue(vm.installStateFlow.value is UpdateMessage)
        // After a failed download no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
