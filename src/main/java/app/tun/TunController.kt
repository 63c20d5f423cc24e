package app.tun

import android.content.Context
import app.process.CoreProcess

/** Holds the running tun2socks process of the VPN service. */
class TunController(val context: Context) {
    var process: CoreProcess? = null
}
