package app.api

import android.content.Context
import android.content.Intent
import app.compat.ServiceLauncher
import com.norviro.app.core.vpn.NorviRoService
import com.norviro.app.data.model.ServerJsonCodec
import com.norviro.app.data.model.Server

/**
 * Connects the VPN to a server. [kind] and [selector] (the subscription server selector) are what
 * the caller hands in; connecting needs only the context.
 */
class VpnConnector(val kind: Int, private val context: Context, val selector: Any) {

    fun connect(server: Server) {
        val intent = Intent(context, NorviRoService::class.java)
            .putExtra(NorviRoService.EXTRA_SERVER, ServerJsonCodec.encode(listOf(server)))
        ServiceLauncher.start(context, intent)
    }
}
