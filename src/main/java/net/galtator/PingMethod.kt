package net.galtator

/** How servers are pinged (the ping_method preference holds the name). */
enum class PingMethod { PROXY_GET, PROXY_HEAD, TCP, ICMP }

/** The ping target used while ping_target is blank. */
const val DEFAULT_PING_TARGET = "https://www.gstatic.com/generate_204"
