package app.subscription.ui

import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.hosts.StandInHosts
import stubs.hosts.SubscriptionHost

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = StandInHosts(mapOf("sub" to SubscriptionHost()))
    private lateinit var base: String
    private var completed = 0

    @Before
    fun setUp() {
        runBlocking { app.dataStore.edit { it.clear() } }
        base = host.start() + "/sub"
    }

    @After
    fun tearDown() = host.server.shutdown()

    private fun stored() = runBlocking { app.dataStore.data.first() }

    private fun MainViewModel.enter(input: String): String? {
        updateInput(input)
        submit { completed++ }
        until("submitted") { !state.value.isSubmitting }
        return state.value.errorMessage
    }

    @Test
    fun keyIsGroupedAndShortOrEmptyInputRefused() {
        val vm = MainViewModel(app)
        vm.updateInput(" 1234 5678-9012 3456 7890 ")
        assertEquals("1234-5678-9012-3456", vm.state.value.keyInput)
        vm.updateInput("https://sub.example/abc-1234 ")
        assertEquals("https://sub.example/abc-1234", vm.state.value.keyInput)

        val refused = "Введите ключ или ссылку подписки"
        assertEquals(refused, vm.enter(""))
        assertEquals(refused, vm.enter("1234-5678-90"))
        assertEquals(refused, vm.enter("ab-c"))
        assertEquals(0, completed)
        assertFalse(vm.hasKey.value)

        assertNull(vm.enter("1234 5678 9012"))
        assertEquals(1, completed)
        assertEquals("1234-5678-9012", stored()[AppPreferences.accessKey])
        until("signed in") { vm.hasKey.value }
        assertEquals("", vm.state.value.keyInput)
    }

    @Test
    fun linkFetchesAndStoresServers() {
        val vm = MainViewModel(app)
        assertNull(vm.enter("$base/base64"))
        assertEquals(1, completed)
        assertEquals("base64", stored()[AppPreferences.accessKey])
        assertEquals("$base/base64", stored()[AppPreferences.subscriptionUrlKey])
        assertTrue(stored()[AppPreferences.cachedServersKey]!!.contains("fi.example.net"))
    }

    @Test
    fun linkWithoutServersIsForgotten() {
        val vm = MainViewModel(app)
        val error = vm.enter("$base/gone")
        assertEquals("Не удалось загрузить серверы: Подписка не найдена у провайдера", error)
        assertEquals(0, completed)
        until("key forgotten") { stored()[AppPreferences.accessKey] == null }
        assertNull(stored()[AppPreferences.subscriptionUrlKey])
    }
}
