package com.norviro.app

import android.Manifest
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import app.di.Backend
import app.di.ServiceLocator
import app.finishStoredWrites
import app.prefs.AppPreferences
import app.prefs.dataStore
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import stubs.hosts.CameraStandIn
import stubs.hosts.StandInHosts
import stubs.hosts.SubscriptionHost
import stubs.hosts.SupportBackend
import stubs.hosts.UpdateServer

/** The app as it starts: MainActivity with the stand-in hosts, driven through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn::class], qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val support = SupportBackend()
    private var update = UpdateServer("1.0.0", "", null)
    /** The provider answers after this many ms, as one over a real network does. */
    private var answerDelayMs = 0L
    private val provider = StandInHosts(mapOf("sub" to object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            SubscriptionHost().dispatch(request).setHeadersDelay(answerDelayMs, TimeUnit.MILLISECONDS)
    }))
    private lateinit var backend: StandInHosts
    private lateinit var link: String
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        runBlocking { app.dataStore.edit { it.clear() } }
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        link = provider.start() + "/sub/base64"
    }

    @After
    fun stop() {
        // Closing the activity ends its screens' work (the support polling goes on otherwise).
        scenario?.close()
        finishStoredWrites(app)
        provider.server.shutdown()
        backend.server.shutdown()
    }

    /** Starts the app, signed in with [key] and the subscription [url] when given. */
    private fun launch(key: String? = null, url: String? = null) {
        backend = StandInHosts(mapOf("support" to support, "update" to update))
        Backend.baseUrl = backend.start()
        runBlocking {
            app.dataStore.edit { prefs ->
                key?.let { prefs[AppPreferences.accessKey] = it }
                url?.let { prefs[AppPreferences.subscriptionUrlKey] = it }
            }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Signed in with the subscription already fetched, as the sign-in leaves it. */
    private fun signedIn() {
        runBlocking { ServiceLocator.subscriptionRepository(app).refreshSubscription(link.replace("base64", "active")) }
        launch(KEY)
    }

    private fun stored(key: Preferences.Key<String>) = runBlocking { app.dataStore.data.first()[key] }

    /** Lets the app run (main looper, frames, its network threads) until [condition] holds. */
    private fun until(what: String, condition: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("never shown: $what; the screen shows ${screen()}")
    }

    /** The texts on screen, in tree order. */
    private fun screen(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    private fun shown(matcher: SemanticsMatcher, what: String) =
        until(what) { compose.onAllNodes(matcher, ).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(text: String) = shown(hasText(text), text)

    private fun click(matcher: SemanticsMatcher, what: String) {
        shown(matcher and hasClickAction(), what)
        // Lower items of a scrolling screen come into view first.
        compose.onAllNodes(matcher and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun click(text: String) = click(hasText(text), text)

    private fun type(text: String) {
        shown(hasSetTextAction(), "a text field")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
    }

    @Test
    fun startsOnWelcomeWithoutKey() {
        launch()
        shown("Добро пожаловать!")
    }

    @Test
    fun startsOnConnectionErrorWithoutNetwork() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        launch(KEY)
        shown("Проблемы с соединением")
    }

    @Test
    fun storedKeyStartsOnMainWithFourTabs() {
        launch(KEY)
        listOf("Главная", "Страны", "Поддержка", "Настройки").forEach { click(it) }
    }

    /**
     * Signs in with [entered] on the key screen, the provider answering late: Home opens, and the
     * refresh outlives the switch to it, storing the servers and showing the provider's title.
     */
    private fun signsInWithServers(entered: String) {
        answerDelayMs = 1500
        launch()
        click("Добавить подписку")
        type(entered)
        click("Войти")
        // Home opens once the key is saved, the refresh may still be storing the servers.
        shown("Главная")
        until("the servers stored") { stored(AppPreferences.cachedServersKey).orEmpty().contains("fi.example.net") }
        shown("Demo VPN")
    }

    @Test
    fun subscriptionLinkSignsInAndStoresServers() = signsInWithServers(link)

    @Test
    fun bareTokenSignsInWithItsServers() {
        Backend.subscriptionUrl = link.removeSuffix("/base64")
        signsInWithServers("active")
    }

    @Test
    fun unknownLinkKeepsKeyAndForgetsLink() {
        launch(url = link)
        click("Добавить подписку")
        type(link.replace("base64", "gone"))
        click("Войти")
        until("the key kept, the link forgotten") {
            stored(AppPreferences.accessKey) == "gone" && stored(AppPreferences.subscriptionUrlKey) == null
        }
    }

    @Test
    fun emptyKeyIsRefused() {
        launch()
        click("Добавить подписку")
        click("Войти")
        shown("Введите ключ или ссылку подписки")
    }

    @Test
    fun qrCodeHandsItsLinkToKeyScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        click("Авторизация через QR-код")
        until("the camera") { CameraStandIn.analyzer != null }
        // Padded luminance rows, as many devices give them.
        CameraStandIn.show(link, rowStride = 256)
        shown("Введите ключ")
        shown(link)
    }

    @Test
    fun homeShowsSubscriptionHeader() {
        signedIn()
        shown("Demo VPN")
        shown(hasText("2.0 ГБ осталось", substring = true), "traffic left")
    }

    @Test
    fun serversTabListsSubscription() {
        signedIn()
        click("Страны")
        shown("Finland")
        shown("USA")
    }

    @Test
    fun supportBindsTelegramThenSendsAndShowsReply() {
        launch(KEY)
        click("Поддержка")
        // Unbound, the chat takes no message.
        shown("Сначала привяжите Telegram")
        click("Привязать Telegram")
        click("Открыть бота и привязать")
        val code = shadowOf(app).nextStartedActivity.data!!.getQueryParameter("start")!!
        support.openBot(code, SupportBackend.Account("42", "ivan", "Pro", premium = true, banned = false))
        // The binding shows on return to the app.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        shown("Telegram привязан · @ivan · Pro ⭐")
        type("Не подключается")
        click(hasContentDescription("Отправить"), "send")
        until("the message sent") { support.received.values.flatten() == listOf("Не подключается") }
        support.reply(support.received.keys.single(), "Чем помочь?")
        shown("Чем помочь?")
    }

    @Test
    fun settingsShowKeyAndLogOut() {
        launch(KEY)
        click("Настройки")
        shown(KEY)
        until("the HWID") { stored(AppPreferences.hwidKey) != null }
        val hwid = stored(AppPreferences.hwidKey)!!
        click("HWID: $hwid")
        assertTrue(app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text == hwid)
        click("Выйти")
        shown("Добро пожаловать!")
        assertTrue(stored(AppPreferences.accessKey) == null)
    }

    @Test
    fun pingMethodIsStored() {
        launch(KEY)
        click("Настройки")
        click("Пинг")
        click("TCP")
        until("ping_method") { stored(AppPreferences.pingMethodKey) == "TCP" }
    }

    @Test
    fun routingBypassIsStored() {
        launch(KEY)
        click("Настройки")
        click("Маршрутизация")
        click("Российские адреса напрямую")
        until("bypass_ru") { stored(AppPreferences.bypassRuKey) == "true" }
    }

    @Test
    fun newerVersionOffersUpdate() {
        update = UpdateServer("9.9.9", "Исправления", null)
        launch()
        shown("Доступно обновление 9.9.9")
        shown("Исправления")
    }

    private companion object {
        const val KEY = "1234-5678-9012-3456"
    }
}
