package app.compat

import android.content.Context
import android.content.Intent

/** How callers start the VPN service: a plain start (the system binds it once the VPN is up). */
object ServiceLauncher {
    fun start(context: Context, intent: Intent) {
        context.startService(intent)
    }
}
