package com.norviro.app.core.xray

import java.security.SecureRandom

/** The loopback SOCKS inbound of one core run: its port and the user/password it asks for. */
data class SocksCredentials(val port: Int, val username: String, val password: String) {

    fun toProxyUrl(): String = "socks5://$username:$password@127.0.0.1:$port"

    companion object {
        private val random = SecureRandom()

        private fun token(): String = (1..16).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

        fun random(): SocksCredentials = SocksCredentials(20000 + random.nextInt(40000), token(), token())
    }
}
