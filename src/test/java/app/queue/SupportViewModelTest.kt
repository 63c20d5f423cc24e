/*
 * Drives SupportViewModel against a SupportBackend served by StandInHosts, covering sending,
 * polling for agent replies, retry after a failed send, clearing the chat, binding by a one-time
 * code and the email key request. Each test starts from a cleared dataStore and a backend whose
 * base URL is written into Backend.baseUrl, which is where the view model's calls go. Assertions
 * wait through await, which idles the Robolectric main looper between checks because the view
 * model's work is posted to the main thread. The backend records what it received, and tests
 * compare that record with the view model's state.
 */
package app.queue

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import app.di.Backend
import app.di.ServiceLocator
import app.finishStoredWrites
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.subscription.ui.saveEmail
import app.subscription2.MessageStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.hosts.StandInHosts
import stubs.hosts.SupportBackend

@RunWith(RobolectricTestRunner::class)
class SupportViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by start, so a test that restarts the backend still reads the instance the view
     * model talks to.
     */
    private var backend = SupportBackend()
    private lateinit var hosts: StandInHosts

    @Before
    fun setUp() {
        // Clearing stored preferences first keeps chat history or a binding from one test leaking
        // into the next.
        runBlocking { app.dataStore.edit { it.clear() } }
        start(backend)
    }

    @After
    fun stop() {
        finishStoredWrites(app)
        hosts.server.shutdown()
    }

    private fun start(support: SupportBackend) {
        backend = support
        // Only the support backend is hosted; start returns the base URL the view model is pointed
        // at.
        hosts = StandInHosts(mapOf("support" to support))
        Backend.baseUrl = hosts.start()
    }

    /** Runs the main looper until [done] holds for [vm]'s state. */
    private fun await(vm: SupportViewModel, done: (SupportUiState, List<app.subscription2.SupportMessage>) -> Boolean) {
        // At most 1500 rounds with a 10 ms sleep each, about 15 s plus looper time, before failing
        // with the last state and messages.
        repeat(1500) {
            // Idling the main looper runs the work posted to the main thread; without it the view
            // model's state would not move under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            if (done(vm.state.value, vm.messages.value)) return
            Thread.sleep(10)
        }
        throw AssertionError("not reached: ${vm.state.value} ${vm.messages.value}")
    }

    private fun sent(text: String): SupportViewModel {
        val vm = SupportViewModel(app)
        vm.onDraftChange(text)
        vm.send()
        // singleOrNull makes the wait hold only when exactly one message exists and its status has
        // reached DELIVERED.
        await(vm) { _, m -> m.singleOrNull()?.status == MessageStatus.DELIVERED }
        return vm
    }

    @Test
    fun sendReachesSupportAndIsKept() {
        val vm = sent("Не подключается")
        // received is keyed by the id later passed to reply; single() asserts that only one such
        // id was used.
        assertEquals(listOf("Не подключается"), backend.received.values.single())
        // A successful send empties the draft.
        assertEquals("", vm.state.value.draft)
        // The history outlives the screen.
        await(SupportViewModel(app)) { _, m -> m.map { it.text } == listOf("Не подключается") }
    }

    @Test
    fun agentReplyArrivesByPollingOnce() {
        val vm = sent("Здравствуйте")
        backend.reply(backend.received.keys.single(), "Чем помочь?")
        // startPolling suspends, so it runs in the view model's own scope and is cancelled once
        // the reply has arrived.
        val polling = vm.viewModelScope.launch { vm.startPolling() }
        await(vm) { _, m -> m.size == 2 }
        polling.cancel()
        assertEquals("Чем помочь?", vm.messages.value[1].text)
        assertTrue(!vm.messages.value[1].isFromUser)
        // The offset keeps a later poll from fetching the reply again.
        runBlocking { FetchRepliesJob(vm).execute() }
        await(vm) { _, m -> m.size == 2 }
    }

    @Test
    fun sendWhileDownFailsThenRetrySucceeds() {
        val up = Backend.baseUrl
        // A host started and shut down at once yields a base URL with nothing listening, so the
        // send fails.
        Backend.baseUrl = StandInHosts(emptyMap()).run { start().also { server.shutdown() } }
        val vm = SupportViewModel(app)
        vm.onDraftChange("Нет связи")
        vm.send()
        // Waiting for FAILED together with isSending cleared means the error message is read only
        // after the send has settled.
        await(vm) { s, m -> m.singleOrNull()?.status == MessageStatus.FAILED && !s.isSending }
        assertNotNull(vm.state.value.errorMessage)
        Backend.baseUrl = up
        // The list still holds a single message afterwards, so retry resends the failed entry
        // instead of appending a new one.
        vm.retry(vm.messages.value.single())
        await(vm) { _, m -> m.single().status == MessageStatus.DELIVERED }
        assertEquals(listOf("Нет связи"), backend.received.values.single())
    }

    @Test
    fun clearEmptiesHistoryAfterConfirm() {
        val vm = sent("Удалить")
        // requestClearChat only raises the confirmation; the history is emptied by clearChat.
        vm.requestClearChat()
        assertTrue(vm.state.value.showClearConfirm)
        vm.clearChat()
        await(vm) { s, m -> m.isEmpty() && !s.showClearConfirm }
    }

    @Test
    fun issuedCodeCountsDownAndBindsOnceTheBotHasIt() {
        val vm = SupportViewModel(app)
        // Waiting for Unbound first lets the binding loaded at start settle before a code is
        // requested.
        await(vm) { s, _ -> s.bindState == BindState.Unbound }
        vm.requestBindCode()
        await(vm) { s, _ -> s.bindState == BindState.CodeShown }
        val code = vm.state.value.bindCode!!
        // The range allows a few seconds between the code being issued and the state being read.
        assertTrue(vm.state.value.bindCodeRemainingSec!! in 595..600)
        // openBot hands the code to the backend together with an account, so that confirming the
        // code then succeeds.
        backend.openBot(code, SupportBackend.Account("42", "ivan", "Pro", premium = true, banned = false))
        vm.onBindCodeChange(code)
        vm.confirmBindCode()
        await(vm) { s, _ -> s.bindState is BindState.Bound }
        val bound = vm.state.value.bindState as BindState.Bound
        assertEquals(listOf("42", "ivan", "Pro", true), listOf(bound.telegramId, bound.telegramUsername, bound.tariff, bound.isPremium))
        // The code is removed from state once the binding is made.
        assertEquals(null, vm.state.value.bindCode)
        // A new screen finds the binding on the backend.
        await(SupportViewModel(app)) { s, _ -> s.bindState == bound }
    }

    @Test
    fun expiredCodeIsRefused() {
        hosts.server.shutdown()
        // A TTL of zero makes the issued code expire at once, so its countdown starts at 0.
        start(SupportBackend(codeTtlSeconds = 0))
        val vm = SupportViewModel(app)
        // The binding loaded at start would otherwise land after the refusal and show Unbound.
        await(vm) { s, _ -> s.bindState == BindState.Unbound }
        vm.requestBindCode()
        await(vm) { s, _ -> s.bindState == BindState.CodeShown && s.bindCodeRemainingSec == 0 }
        backend.openBot(vm.state.value.bindCode!!, SupportBackend.Account("42", "ivan", null, premium = false, banned = false))
        vm.onBindCodeChange(vm.state.value.bindCode!!)
        vm.confirmBindCode()
        // BindState.Error is compared by value, so the text must match exactly.
        await(vm) { s, _ -> s.bindState == BindState.Error("Код истёк") }
    }

    @Test
    fun keyByEmailIsStoredAndRequested() = runBlocking {
        // saveEmail reports success, sends one key request to the backend and stores the address
        // under userEmailKey.
        assertTrue(ServiceLocator.repository(app).saveEmail("user@example.com"))
        assertEquals(listOf("user@example.com"), backend.keyRequests)
        assertEquals("user@example.com", app.dataStore.data.first()[AppPreferences.userEmailKey])
    }
}
