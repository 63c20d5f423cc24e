/*
 * Checks that PingViewModel writes its method and target through to DataStore and that a new model
 * reads them back. It also checks that reset stores the default target. Finally it checks that a
 * stopped model no longer tracks later store changes while another one does.
 */
package ping

import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.galtator.PingMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes one snapshot of the stored preferences.
     */
    private fun stored() = runBlocking { app.dataStore.data.first() }

    @Test
    fun methodAndTargetPersistAndResetRestoresTheDefault() {
        // This class has no @Before, so the test clears the store itself.
        runBlocking { app.dataStore.edit { it.clear() } }
        val vm = PingViewModel(app)
        vm.setMethod(PingMethod.TCP)
        vm.setTarget("https://probe.example/204")
        // The setters save asynchronously, so the state is polled rather than read at once.
        until("choice shown") { vm.settings.value == PingSettings(PingMethod.TCP, "https://probe.example/204") }
        // The method is stored by its enum name.
        assertEquals("TCP", stored()[AppPreferences.pingMethodKey])

        // This model is built after the write and must load the same choice from the store.
        val again = PingViewModel(app)
        until("choice read back") { again.settings.value == PingSettings(PingMethod.TCP, "https://probe.example/204") }
        again.resetToDefault()
        until("default target") { again.settings.value.target == "https://www.gstatic.com/generate_204" }
        assertEquals("https://www.gstatic.com/generate_204", stored()[AppPreferences.pingTargetKey])

        // Once stopped, the screen's model no longer follows the store.
        again.stop()
        vm.setMethod(PingMethod.ICMP)
        until("stored") { stored()[AppPreferences.pingMethodKey] == "ICMP" }
        until("first model follows") { vm.settings.value.method == PingMethod.ICMP }
        // This is checked only after vm has seen ICMP, so the change had time to reach this model
        // if it were still listening.
        assertEquals(PingMethod.TCP, again.settings.value.method)
    }
}
