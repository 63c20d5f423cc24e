/*
 * Tests sign-in through MainViewModel: how typed keys and links are normalised, which inputs are
 * refused, what a link stores, and the email key request against a SupportBackend. enter types an
 * input, submits it, waits until submitting ends and returns the error shown. completed counts how
 * often the success callback ran, so a refused input must leave it unchanged.
 */
package app.subscription.ui

import androidx.navigation.NavHostController
import app.di.Backend
import app.prefs.AppPreferences
import app.session2.NavigationCallback
import app.WithSubscriptionHost
import app.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.hosts.StandInHosts
import stubs.hosts.SupportBackend

@RunWith(RobolectricTestRunner::class)
class SignInTest : WithSubscriptionHost() {
    private var completed = 0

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
        // Spaces and hyphens alike split the digits into groups of four, and only four groups are
        // kept: the fifth, 7890, is dropped.
        assertEquals("1234-5678-9012-3456", vm.state.value.keyInput)
        vm.updateInput("https://sub.example/abc-1234 ")
        // A link is only trimmed and keeps its own hyphens.
        assertEquals("https://sub.example/abc-1234", vm.state.value.keyInput)

        val refused = "Введите ключ или ссылку подписки"
        assertEquals(refused, vm.enter(""))
        // A key with a short last group, and a short non-numeric input, are refused just like an
        // empty one.
        assertEquals(refused, vm.enter("1234-5678-90"))
        assertEquals(refused, vm.enter("ab-c"))
        assertEquals(0, completed)
        assertFalse(vm.hasKey.value)

        // Twelve digits in three groups of four are accepted.
        assertNull(vm.enter("1234 5678 9012"))
        assertEquals(1, completed)
        assertEquals("1234-5678-9012", stored()[AppPreferences.accessKey])
        until("signed in") { vm.hasKey.value }
        // The input field is emptied after a successful sign-in.
        assertEquals("", vm.state.value.keyInput)
    }

    @Test
    fun linkFetchesAndStoresServers() {
        val vm = MainViewModel(app)
        assertNull(vm.enter("$base/base64"))
        assertEquals(1, completed)
        // For a link, the stored access key is the last segment of its path.
        assertEquals("base64", stored()[AppPreferences.accessKey])
        assertEquals("$base/base64", stored()[AppPreferences.subscriptionUrlKey])
        assertTrue(stored()[AppPreferences.cachedServersKey]!!.contains("fi.example.net"))
    }

    @Test
    fun linkWithoutServersIsForgottenAndKeyKept() {
        val vm = MainViewModel(app)
        val error = vm.enter("$base/gone")
        // A subscription with no servers fails sign-in with the provider's message and removes the
        // stored link, but the key taken from it stays.
        assertEquals("Не удалось загрузить серверы: Подписка не найдена у провайдера", error)
        assertEquals(0, completed)
        assertEquals("gone", stored()[AppPreferences.accessKey])
        assertNull(stored()[AppPreferences.subscriptionUrlKey])
    }

    @Test
    fun keyByEmailSaysWhatTheBackendAnswered() {
        // A support backend is hosted so that the email request has somewhere to go.
        val support = StandInHosts(mapOf("support" to SupportBackend()))
        Backend.baseUrl = support.start()
        val vm = MainViewModel(app)
        vm.sendKeyToEmail("user@example.com") { completed++ }
        until("sent") { completed == 1 }
        assertEquals("Если такой email есть в системе, ключ выслан на почту", vm.state.value.infoMessage)
        support.server.shutdown()

        // With the backend down the second request fails, leaving completed at 1.
        vm.sendKeyToEmail("user@example.com") { completed++ }
        until("refused") { !vm.state.value.isSubmitting }
        assertEquals("Не удалось отправить запрос, попробуйте позже", vm.state.value.errorMessage)
        assertEquals(1, completed)
    }

    @Test
    fun malformedEmailIsRefusedWithoutACall() {
        val backend = SupportBackend()
        val support = StandInHosts(mapOf("support" to backend))
        Backend.baseUrl = support.start()
        val vm = MainViewModel(app)
        vm.updateEmail(" user.example.com ")
        // The address goes through the screen's callback rather than sendKeyToEmail, and it is
        // checked before any request is made.
        CallbackLambda(vm, NavigationCallback(NavHostController(app), 2))()
        until("settled") { !vm.state.value.isSubmitting }
        assertEquals("Введите корректный email", vm.state.value.errorMessage)
        // keyRequests stays empty, so the malformed address never reached the backend.
        assertEquals(emptyList<String>(), backend.keyRequests)
        support.server.shutdown()
    }
}
