package app

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.prefs.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.hosts.StandInHosts
import stubs.hosts.SubscriptionHost

/** Runs the main looper (view models' work) until [done] holds, for at most five seconds. */
fun until(what: String, done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("never: $what")
}

/** A view model's stored write may still wait for the main looper; it ends before the looper is reset. */
fun finishStoredWrites(context: Context) {
    val written = CoroutineScope(Dispatchers.IO).async { context.dataStore.edit { } }
    until("stored writes done") { written.isCompleted }
}

/** A view model test's setting: cleared storage, and the subscription stand-in at [base] on loopback. */
abstract class WithSubscriptionHost {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val host = StandInHosts(mapOf("sub" to SubscriptionHost()))
    protected lateinit var base: String

    @Before
    fun startHost() {
        runBlocking { app.dataStore.edit { it.clear() } }
        base = host.start() + "/sub"
    }

    @After
    fun stopHost() {
        finishStoredWrites(app)
        host.server.shutdown()
    }

    protected fun stored(): Preferences = runBlocking { app.dataStore.data.first() }
}
