/*
 * Builds the sing-box JSON config as a pretty-printed string with 2-space indents.
 * buildSingBoxConfig assembles the inbound and the route rules, and outbound picks the
 * per-protocol fields. tls and transport add the nested blocks, returning null when a block does
 * not apply, so putOpt leaves the key out. Blank string fields become null the same way through
 * orNull.
 */
package app.singbox

import com.norviro.app.core.xray.RoutingPreferences
import com.norviro.app.core.xray.SocksCredentials
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.SecurityType
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.TransportType
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sing-box config for one server: the SOCKS inbound on 127.0.0.1:[credentials].port, the
 * server's outbound (tag "proxy", the final one) and a direct outbound. For the VPN run ([vpn] true)
 * the inbound asks for the user/password, traffic is sniffed and the user's bypass rules send
 * matches direct; a ping run (ProxyPingCoroutine probes without credentials) takes only the proxy.
 */
fun buildSingBoxConfig(server: Server, credentials: SocksCredentials, routing: RoutingPreferences, vpn: Boolean): String {
    // The users array is always built, but takeIf turns it into null when vpn is false, so the
    // ping inbound carries no "users" key and needs no login.
    val users = JSONArray().put(JSONObject().put("username", credentials.username).put("password", credentials.password))
    val inbound = JSONObject().put("type", "socks").put("tag", "socks-in")
        .put("listen", "127.0.0.1").put("listen_port", credentials.port).putOpt("users", users.takeIf { vpn })
    val rules = JSONArray()
    // Sniff comes first so the later domain_suffix rules can match on the sniffed domain. With vpn
    // false the rules array stays empty, so everything falls through to "final".
    if (vpn) {
        rules.put(JSONObject().put("action", "sniff"))
        // Adds three fixed domain suffixes as one direct rule.
        if (routing.bypassRussia) rules.put(direct("domain_suffix", listOf("ru", "su", "xn--p1ai")))
        if (routing.bypassDomains.isNotEmpty()) rules.put(direct("domain_suffix", routing.bypassDomains))
        if (routing.bypassIps.isNotEmpty()) rules.put(direct("ip_cidr", routing.bypassIps))
        // Each non-empty bypass list becomes its own rule, so an empty list adds nothing.
        if (routing.bypassApps.isNotEmpty()) rules.put(direct("package_name", routing.bypassApps.toList()))
    }
    // Traffic that matches no rule goes to the "proxy" outbound.
    return JSONObject()
        .put("log", JSONObject().put("level", "warn"))
        .put("inbounds", JSONArray().put(inbound))
        .put("outbounds", JSONArray().put(outbound(server).put("tag", "proxy")).put(JSONObject().put("type", "direct").put("tag", "direct")))
        .put("route", JSONObject().put("rules", rules).put("final", "proxy"))
        .toString(2)
}

private fun direct(field: String, values: List<String>): JSONObject =
    JSONObject().put(field, JSONArray(values)).put("outbound", "direct")

/**
 * Empty or whitespace-only strings map to null, so "  " is dropped by putOpt, while "a" is kept.
 */
private fun String.orNull(): String? = ifBlank { null }

private fun outbound(s: Server): JSONObject {
    val o = JSONObject().put("server", s.address).put("server_port", s.port)
    when (s.protocol) {
        OutboundProtocol.VLESS -> o.put("type", "vless").put("uuid", s.uuid).putOpt("flow", s.flow.orNull())
            .putOpt("tls", tls(s, false)).putOpt("transport", transport(s))
        // A blank method falls back to "auto".
        OutboundProtocol.VMESS -> o.put("type", "vmess").put("uuid", s.uuid).put("security", s.method.ifBlank { "auto" })
            .put("alter_id", s.alterId).putOpt("tls", tls(s, false)).putOpt("transport", transport(s))
        OutboundProtocol.TROJAN -> o.put("type", "trojan").put("password", s.password)
            .putOpt("tls", tls(s, false)).putOpt("transport", transport(s))
        // Shadowsocks gets neither a TLS nor a transport block.
        OutboundProtocol.SHADOWSOCKS -> o.put("type", "shadowsocks").put("method", s.method).put("password", s.password)
        // The uuid field is used as the SOCKS username, and both credentials are omitted when
        // blank.
        OutboundProtocol.SOCKS -> o.put("type", "socks").put("version", "5")
            .putOpt("username", s.uuid.orNull()).putOpt("password", s.password.orNull())
        OutboundProtocol.HTTP -> o.put("type", "http").putOpt("username", s.uuid.orNull())
            .putOpt("password", s.password.orNull()).putOpt("tls", tls(s, false))
        // Bandwidth keys are written only when positive, and obfs only when obfsType is non-blank.
        // TLS is always on for this protocol.
        OutboundProtocol.HYSTERIA2 -> o.put("type", "hysteria2").put("password", s.password)
            .putOpt("up_mbps", s.uploadMbps.takeIf { it > 0 }).putOpt("down_mbps", s.downloadMbps.takeIf { it > 0 })
            .putOpt("obfs", s.obfsType.orNull()?.let { JSONObject().put("type", it).put("password", s.obfsPassword) })
            .put("tls", tls(s, true))
        // Unlike hysteria2, both bandwidth values are written even when zero, and obfs is a plain
        // string rather than an object.
        OutboundProtocol.HYSTERIA -> o.put("type", "hysteria").put("auth_str", s.authStr)
            .put("up_mbps", s.uploadMbps).put("down_mbps", s.downloadMbps)
            .putOpt("obfs", s.obfsPassword.orNull()).put("tls", tls(s, true))
        // tls(s, true) never returns null, so disable_sni is always added to the TLS block.
        OutboundProtocol.TUIC -> o.put("type", "tuic").put("uuid", s.uuid).put("password", s.password)
            .putOpt("congestion_control", s.congestionControl.orNull()).putOpt("udp_relay_mode", s.udpRelayMode.orNull())
            .put("zero_rtt_handshake", s.zeroRtt).put("tls", tls(s, true)?.put("disable_sni", s.disableSni))
        OutboundProtocol.ANYTLS -> o.put("type", "anytls").put("password", s.password).put("tls", tls(s, true))
        OutboundProtocol.SHADOWTLS -> o.put("type", "shadowtls").put("version", s.shadowtlsVersion)
            .put("password", s.password).put("tls", tls(s, true))
        OutboundProtocol.WIREGUARD -> o.put("type", "wireguard")
            .put("local_address", JSONArray(s.wireguardLocalAddress.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
            .put("private_key", s.wireguardPrivateKey).put("peer_public_key", s.wireguardPeerPublicKey)
            .putOpt("pre_shared_key", s.wireguardPresharedKey.orNull())
            .putOpt("mtu", s.wireguardMtu.takeIf { it > 0 })
            .putOpt("reserved", s.wireguardReserved.split(',').mapNotNull { it.trim().toIntOrNull() }.takeIf { it.size == 3 }?.let { JSONArray(it) })
    }
    return o
}

/** The TLS block; null for a server without TLS unless the protocol always runs over TLS. */
private fun tls(s: Server, always: Boolean): JSONObject? {
    // With always set, TLS is enabled even when security is NONE.
    if (!always && s.security == SecurityType.NONE) return null
    val tls = JSONObject().put("enabled", true).putOpt("server_name", s.sni.orNull()).put("insecure", s.allowInsecure)
    // "h2, http/1.1" becomes ["h2","http/1.1"].
    if (s.alpn.isNotBlank()) tls.put("alpn", JSONArray(s.alpn.split(',').map { it.trim() }))
    // uTLS is turned on for a given fingerprint or for REALITY; REALITY without a fingerprint gets
    // "chrome".
    if (s.fingerprint.isNotBlank() || s.security == SecurityType.REALITY) {
        tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", s.fingerprint.ifBlank { "chrome" }))
    }
    if (s.security == SecurityType.REALITY) {
        tls.put("reality", JSONObject().put("enabled", true).put("public_key", s.publicKey).put("short_id", s.shortId))
    }
    return tls
}

/** The V2Ray transport; null for plain TCP and the transports sing-box does not carry (kcp, xhttp). */
private fun transport(s: Server): JSONObject? = when (s.network) {
    // The WS host is sent as the Host header and is omitted when blank.
    TransportType.WS -> JSONObject().put("type", "ws").putOpt("path", s.path.orNull())
        .putOpt("headers", s.host.orNull()?.let { JSONObject().put("Host", it) })
    TransportType.GRPC -> JSONObject().put("type", "grpc").put("service_name", s.serviceName)
    // A comma-separated host such as "a.com,b.com" becomes ["a.com","b.com"].
    TransportType.HTTP, TransportType.H2 -> JSONObject().put("type", "http").putOpt("path", s.path.orNull())
        .putOpt("host", s.host.orNull()?.let { JSONArray(it.split(',')) })
    TransportType.HTTPUPGRADE -> JSONObject().put("type", "httpupgrade").putOpt("host", s.host.orNull()).putOpt("path", s.path.orNull())
    // QUIC needs only its type; any other network, such as plain TCP, gets no transport key.
    TransportType.QUIC -> JSONObject().put("type", "quic")
    else -> null
}
