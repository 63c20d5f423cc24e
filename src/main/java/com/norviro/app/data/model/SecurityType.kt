package com.norviro.app.data.model

/** Transport security of a server. */
enum class SecurityType {
    NONE,
    TLS,
    REALITY,
    XTLS;

    companion object {
        /** tls, reality and xtls map to their type; anything else is NONE. */
        fun fromWire(value: String?): SecurityType = when (value?.lowercase()) {
            "tls" -> TLS
            "reality" -> REALITY
            "xtls" -> XTLS
            else -> NONE
        }
    }
}
