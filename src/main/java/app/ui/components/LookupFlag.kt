package app.ui.components

import com.norviro.app.data.model.Server

/**
 * The flag emoji of the country a query names: a two-letter code as is, else the code Server
 * reads from a name ("🇩🇪 Frankfurt", "Germany 2", "[DE]"). The globe when none is found.
 */
fun lookupFlag(query: String): String {
    val trimmed = query.trim()
    val code = (if (trimmed.length == 2) trimmed else Server.extractCountryCode(trimmed)).uppercase()
    if (code.length != 2 || !code.all { it in 'A'..'Z' }) return "🌍"
    return String(intArrayOf(0x1F1E6 + (code[0] - 'A'), 0x1F1E6 + (code[1] - 'A')), 0, 2)
}
