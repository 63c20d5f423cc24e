package com.norviro.app.data.model

/**
 * Outbound protocols of a server.
 * @property wire The id prefix the parsers write for the protocol.
 * @property requiresSingBox True for the protocols only the sing-box core carries.
 */
enum class OutboundProtocol(val wire: String, val requiresSingBox: Boolean = false) {
    VLESS("vless"),
    VMESS("vmess"),
    TROJAN("trojan"),
    SHADOWSOCKS("ss"),
    SOCKS("socks"),
    HTTP("http"),
    HYSTERIA2("hy2", true),
    HYSTERIA("hy", true),
    TUIC("tuic", true),
    ANYTLS("anytls", true),
    SHADOWTLS("shadowtls", true),
    WIREGUARD("wg", true);

    companion object {
        /** Maps a JSON protocol name to a protocol; null for anything unknown. */
        fun fromWire(value: String): OutboundProtocol? = when (value.lowercase()) {
            "vless" -> VLESS
            "vmess" -> VMESS
            "trojan" -> TROJAN
            "shadowsocks", "ss" -> SHADOWSOCKS
            "socks", "socks5" -> SOCKS
            "http" -> HTTP
            "hysteria2", "hy2" -> HYSTERIA2
            "hysteria" -> HYSTERIA
            "tuic" -> TUIC
            "anytls" -> ANYTLS
            "shadowtls" -> SHADOWTLS
            "wireguard", "wg" -> WIREGUARD
            else -> null
        }
    }
}
