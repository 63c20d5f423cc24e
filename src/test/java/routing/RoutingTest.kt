/*
 * Tests RoutingViewModel under Robolectric, starting each test from cleared preferences. Domain
 * and IP/CIDR bypass entries are trimmed and validated, then saved in DataStore joined by
 * newlines, and the bypass-Russia flag is saved as "true". Installed apps come from Robolectric's
 * shadow package manager. They are listed, narrowed by two AppFilter passes over the current
 * state, and toggled into a stored set that a second model reads back.
 */
package routing

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clear() = runBlocking { app.dataStore.edit { it.clear() }; Unit }

    private fun stored() = runBlocking { app.dataStore.data.first() }

    @Test
    fun domainsAndCidrsAreCheckedThenStored() {
        val vm = RoutingViewModel(app)
        // Blank input adds nothing.
        vm.addDomain("   ")
        // Surrounding spaces are trimmed before storing.
        vm.addDomain(" example.org ")
        until("domain stored") { vm.uiState.value.bypassDomains == listOf("example.org") }
        // A duplicate leaves the list at one entry but still clears the draft.
        vm.addDomain("example.org")
        until("draft cleared") { vm.uiState.value.draftDomain.isEmpty() }
        assertEquals("example.org", stored()[AppPreferences.bypassDomainsKey])

        vm.addIp("not an address!")
        // Invalid input only sets a message and keeps the draft so it can be edited.
        assertEquals("Похоже, это не IP/CIDR. Пример: 8.8.8.8 или 192.168.0.0/16", vm.uiState.value.infoMessage)
        assertEquals("not an address!", vm.uiState.value.draftIp)
        vm.addIp("10.0.0.0/8")
        until("CIDR stored") { vm.uiState.value.bypassIps == listOf("10.0.0.0/8") }
        // A plain IPv6 address is accepted as well as CIDR ranges.
        vm.addIp("2001:db8::1")
        until("addresses stored") { vm.uiState.value.bypassIps == listOf("10.0.0.0/8", "2001:db8::1") }
        // Entries are stored in the order they were added, one per line.
        assertEquals("10.0.0.0/8\n2001:db8::1", stored()[AppPreferences.bypassIpsKey])

        vm.setBypassRussia(true)
        until("bypass RU on") { vm.uiState.value.bypassRussia }
        assertEquals("true", stored()[AppPreferences.bypassRuKey])
    }

    private fun install(packageName: String, label: String, system: Boolean) {
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            // The system flag decides whether the app is hidden until system apps are requested.
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
    }

    @Test
    fun appsAreListedSearchedAndAChosenOnePersists() {
        install("org.example.maps", "Maps", system = false)
        install("org.example.bank", "bank", system = false)
        install("android.example.settings", "Settings", system = true)
        val vm = RoutingViewModel(app)
        vm.refreshApps(false)
        until("apps loaded") { !vm.uiState.value.appsLoading && vm.uiState.value.installedApps.isNotEmpty() }
        val listed = vm.uiState.value.installedApps.filter { it.packageName.contains(".example.") }
        // This order only holds for a case-insensitive sort by label; a plain sort would put
        // lowercase "bank" after "Maps" and "Settings".
        assertEquals(listOf("bank", "Maps", "Settings"), listed.map { it.label })
        // Rebuilds both filters from the current state on each call, so query and refresh changes
        // show up.
        fun shown() = listed.filter(AppFilter(vm.uiState.value, 0)).filter(AppFilter(vm.uiState.value, 1)).map { it.label }
        // The system app "Settings" is hidden by default.
        assertEquals(listOf("bank", "Maps"), shown())
        vm.setAppsQuery("MAP")
        // "MAP" matches "Maps", so the query ignores case.
        assertEquals(listOf("Maps"), shown())
        vm.setAppsQuery("")
        vm.refreshApps(true)
        // This is asserted without waiting, so refreshApps(true) must update the state at once.
        assertEquals(listOf("bank", "Maps", "Settings"), shown())

        vm.toggleApp("org.example.maps")
        until("app chosen") { vm.uiState.value.bypassApps == setOf("org.example.maps") }
        val again = RoutingViewModel(app)
        // A new model must load the chosen package set from the store.
        until("choice read back") { again.uiState.value.bypassApps == setOf("org.example.maps") }
        vm.toggleApp("org.example.maps")
        // Dropping the last app stores an empty string.
        until("app dropped") { stored()[AppPreferences.bypassAppsKey] == "" }
        assertNull(vm.uiState.value.infoMessage)
    }
}
