package com.norviro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import app.di.Backend
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.hosts.GeoIpHost
import stubs.hosts.StandInHosts
import stubs.hosts.SupportBackend
import stubs.hosts.UpdateServer

/**
 * The README's start (not a test: surefire's default includes skip the name; run it with
 * -Dtest=StartApp): the stand-in hosts on loopback, MainActivity on Robolectric; once the first
 * screen has settled it prints the texts it shows and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val backend = StandInHosts(mapOf("support" to SupportBackend(), "update" to UpdateServer("1.0.0", "", null), "geoip" to GeoIpHost()))
        Backend.baseUrl = backend.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The splash shows for 1.65 s.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
        }
        val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }
        println("The first screen shows:")
        texts.forEach { println("  " + it.replace("\n", " ")) }
        val png = File("target/start-screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(image))
            png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen image: ${png.absolutePath}")
    }
}
