/*
 * Runs the settings flows of MainViewModel and SettingsViewModel against the subscription host
 * from WithSubscriptionHost. The first test seeds the dataStore, waits for the view model to show
 * the stored values, copies each one to the clipboard, saves a colour and clears the account. The
 * second test loads and refreshes a subscription through the view model's jobs. It then saves a
 * new link and interval through SettingsViewModel and checks both the WorkManager schedule and the
 * request that the next refresh sends.
 */
package app.subscription

import android.content.ClipboardManager
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.di.ServiceLocator
import app.WithSubscriptionHost
import app.until
import app.prefs.AppPreferences
import app.prefs.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.norviro.app.worker.SubscriptionWorker
import java.util.concurrent.TimeUnit
import settings.SettingsViewModel

@RunWith(RobolectricTestRunner::class)
class SettingsTest : WithSubscriptionHost() {

    @Test
    fun showsKeyLinkHwidAndColourCopiesThemAndLogsOut() {
        runBlocking {
            app.dataStore.edit {
                it[AppPreferences.accessKey] = "1234-5678-9012"
                it[AppPreferences.userEmailKey] = "me@example.org"
                it[AppPreferences.subscriptionUrlKey] = "$base/base64"
            }
        }
        // The hwid is not seeded; the one the view model shows must match the value it stores
        // under hwidKey.
        val vm = MainViewModel(app)
        until("stored settings shown") { vm.uiState.value.accessKey.isNotEmpty() && vm.uiState.value.subscriptionUrl.isNotEmpty() && vm.uiState.value.hwid.isNotEmpty() }
        assertEquals("1234-5678-9012", vm.uiState.value.accessKey)
        assertEquals("$base/base64", vm.uiState.value.subscriptionUrl)
        assertEquals(vm.uiState.value.hwid, stored()[AppPreferences.hwidKey])
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Kinds 0, 1 and 2 copy the hwid, the key and the link, and each copy replaces the
        // clipboard's primary clip.
        for ((kind, text) in listOf(0 to vm.uiState.value.hwid, 1 to "1234-5678-9012", 2 to "$base/base64")) {
            SettingsActions(app, mutableStateOf(vm.uiState.value), kind)()
            assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text)
        }

        runBlocking { SaveAccentColorJob(vm, 0xFF00FF00L).execute() }
        until("accent colour shown") { vm.uiState.value.accentColor == 0xFF00FF00L }

        // Clearing the account drops the key and email but keeps the subscription link.
        runBlocking { ClearAccountJob(vm).execute() }
        until("key cleared") { vm.uiState.value.accessKey.isEmpty() }
        assertNull(stored()[AppPreferences.accessKey])
        assertNull(stored()[AppPreferences.userEmailKey])
        assertEquals("$base/base64", stored()[AppPreferences.subscriptionUrlKey])
    }

    @Test
    fun loadAndRefreshStoreTheServers() {
        val vm = MainViewModel(app)
        // Its start-up work stores the hwid on the main thread, which runBlocking below would hold.
        until("hwid shown") { vm.uiState.value.hwid.isNotEmpty() }
        // With no link stored, a refresh ends with this error message.
        runBlocking { RefreshSubscriptionJob(vm).execute() }
        assertEquals("Ошибка: Ссылка подписки не задана", vm.uiState.value.infoMessage)

        // The base64 route lists two servers.
        runBlocking { LoadSubscriptionJob(vm, "$base/base64").execute() }
        assertEquals("Загружено серверов: 2", vm.uiState.value.infoMessage)
        assertEquals(false, vm.uiState.value.isRefreshing)

        // The link saved in the subscription settings is what a refresh fetches.
        runBlocking { app.dataStore.edit { it.remove(AppPreferences.cachedServersKey) } }
        // A test WorkManager must exist before saveRefreshInterval schedules the periodic work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val settings = SettingsViewModel(app)
        settings.saveSubscriptionUrl("$base/lines")
        settings.saveRefreshInterval(6)
        until("link stored") { stored()[AppPreferences.subscriptionUrlKey] == "$base/lines" }
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SubscriptionWorker.WORK_NAME).get()
        until("refresh rescheduled") { work().isNotEmpty() }
        // An interval of 6 hours becomes a repeat interval of 21600000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(6), work().single().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(6L, stored()[AppPreferences.updateIntervalHoursKey])
        runBlocking { RefreshSubscriptionJob(vm).execute() }
        assertTrue(vm.uiState.value.infoMessage!!.startsWith("Обновлено. Серверов: "))
        val servers = runBlocking { ServiceLocator.subscriptionRepository(app).loadStoredServers() }
        assertEquals("Обновлено. Серверов: ${servers.size}", vm.uiState.value.infoMessage)
        // The first request is the base64 load; the next one must be the refresh at the saved
        // link.
        host.server.takeRequest()
        assertEquals("/sub/lines", host.server.takeRequest().path)
    }
}
