package app.vpn

import com.norviro.app.data.model.Server

/** What an auto-selection of the fastest server ends with. */
sealed interface ServerSelection

data class SelectedServer(val server: Server) : ServerSelection

sealed interface SelectionFailure : ServerSelection {
    data object NoServersAvailable : SelectionFailure
    data object NoServersOutsideRussia : SelectionFailure
}

/**
 * The reachable server with the lowest ping outside Russia. Servers all in Russia give
 * NoServersOutsideRussia; no servers, or none outside Russia answering, give NoServersAvailable.
 */
fun pickFastest(servers: List<Server>): ServerSelection {
    val outside = servers.filterNot { it.countryCode.equals("RU", ignoreCase = true) }
    if (servers.isNotEmpty() && outside.isEmpty()) return SelectionFailure.NoServersOutsideRussia
    val fastest = outside.filter { it.isReachable }.minByOrNull { it.pingMs }
    return if (fastest != null) SelectedServer(fastest) else SelectionFailure.NoServersAvailable
}
