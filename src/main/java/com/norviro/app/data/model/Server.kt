/*
 * Models one proxy endpoint of any supported protocol as an immutable record, and turns share
 * links into such records. fromShareUrl trims a link and picks a parser by its scheme, ignoring
 * case. Most parsers first split the link into a ParsedUserInfoUrl through parseUserInfoUrl or
 * parseGenericProxyUrl, then map query keys onto fields. VLESS and Trojan share buildFromParsed,
 * VMess reads base64 JSON, and Shadowsocks decodes its own base64 layouts. Every parser fills
 * countryCode from the remarks through extractCountryCode, and the instance properties only read
 * fields to build labels, flags and the reachability flag.
 */
package com.norviro.app.data.model

import android.util.Base64
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Every field after port has an empty, zero or false default, so each parser sets only what its
 * protocol uses. VLESS and VMess hold their credential in uuid; SOCKS, HTTP and TUIC use uuid plus
 * password; Hysteria uses authStr; Trojan, Shadowsocks, Hysteria2, AnyTLS and ShadowTLS use
 * password; WireGuard uses its own key fields. pingMs starts at -1.
 */
data class Server(
    val id: String,
    val remarks: String,
    val protocol: OutboundProtocol,
    val address: String,
    val port: Int,
    // VLESS / VMess / SOCKS/HTTP
    val uuid: String = "",
    // Trojan / Shadowsocks / SOCKS/HTTP password. HTTP also stores its Basic Auth username in uuid.
    val password: String = "",
    val method: String = "",
    val alterId: Int = 0,
    val network: TransportType = TransportType.TCP,
    val security: SecurityType = SecurityType.NONE,
    val flow: String = "",
    val sni: String = "",
    val alpn: String = "",
    val fingerprint: String = "",
    val allowInsecure: Boolean = false,
    // Reality
    val publicKey: String = "",
    val shortId: String = "",
    val spiderX: String = "",
    // Transport
    val host: String = "",
    val path: String = "",
    val serviceName: String = "",
    val grpcMultiMode: Boolean = false,
    val headerType: String = "",
    // QUIC transport extras
    val quicSecurity: String = "",
    val quicKey: String = "",
    // mKCP seed
    val kcpSeed: String = "",
    // xHTTP
    val mode: String = "",
    // sing-box / Hysteria2 / TUIC / AnyTLS / ShadowTLS
    val obfsType: String = "",
    val obfsPassword: String = "",
    val uploadMbps: Int = 0,
    val downloadMbps: Int = 0,
    val congestionControl: String = "",
    val udpRelayMode: String = "",
    val disableSni: Boolean = false,
    val zeroRtt: Boolean = false,
    val authStr: String = "",
    // WireGuard
    val wireguardPrivateKey: String = "",
    val wireguardPeerPublicKey: String = "",
    val wireguardPresharedKey: String = "",
    val wireguardLocalAddress: String = "",
    val wireguardMtu: Int = 0,
    val wireguardKeepalive: Int = 0,
    val wireguardReserved: String = "",
    val shadowtlsVersion: Int = 0,
    val countryCode: String = "",
    val pingMs: Long = -1,
) {
    // Blank or whitespace-only remarks fall back to the address, so the label is empty only if the
    // address is.
    val displayName: String get() = remarks.ifBlank { address }

    /** Display label with a leading flag emoji stripped. Falls back to
     *  [displayName] if stripping removes everything. */
    val cleanDisplayName: String get() {
        // The country-code half of the pair is dropped here. For remarks made of the D and E
        // indicators plus " Berlin" the text is "Berlin", while remarks that are only a flag leave
        // blank text, and the property then returns displayName with the flag.
        val (_, text) = stripLeadingFlagEmoji(displayName)
        return text.ifBlank { displayName }
    }

    /**
     * Single-line protocol summary shown under each server name.
     * Examples:
     *   TLS, TCP:    "VLESS · TLS · TCP · XTLS-Vision"
     *   Reality:     "VLESS · Reality · TCP · XTLS-Vision"
     *   Trojan:      "Trojan · TLS · TCP"
     *   sing-box:    "Hysteria2 · QUIC · TLS"
     */
    val protocolDescription: String get() = "$protocolName \u00B7 $securityName"

    // Forms the first half of protocolDescription. Because this when is used as a value it must
    // cover every OutboundProtocol constant, so adding one fails to compile until it is named
    // here.
    val protocolName: String get() = when (protocol) {
        OutboundProtocol.VLESS -> "VLESS"
        OutboundProtocol.VMESS -> "VMess"
        OutboundProtocol.TROJAN -> "Trojan"
        OutboundProtocol.SHADOWSOCKS -> "Shadowsocks"
        OutboundProtocol.SOCKS -> "SOCKS"
        OutboundProtocol.HTTP -> "HTTP"
        OutboundProtocol.HYSTERIA2 -> "Hysteria2"
        OutboundProtocol.HYSTERIA -> "Hysteria"
        OutboundProtocol.TUIC -> "TUIC"
        OutboundProtocol.ANYTLS -> "AnyTLS"
        OutboundProtocol.SHADOWTLS -> "ShadowTLS"
        OutboundProtocol.WIREGUARD -> "WireGuard"
    }

    // When protocol.requiresSingBox is true, the label is fixed per protocol and security, network
    // and flow are ignored. Otherwise it is "security · transport", plus " · flow" when a flow is
    // set; REALITY over TCP with flow xtls-rprx-vision gives "Reality · TCP · XTLS-Vision".
    val securityName: String get() {
        if (protocol.requiresSingBox) {
            return when (protocol) {
                OutboundProtocol.HYSTERIA2,
                OutboundProtocol.HYSTERIA,
                OutboundProtocol.TUIC -> "QUIC \u00B7 TLS"
                OutboundProtocol.ANYTLS,
                OutboundProtocol.SHADOWTLS -> "TLS"
                OutboundProtocol.WIREGUARD -> "UDP"
                else -> ""
            }
        }
        // Like the transport when below, this must list every SecurityType constant to compile.
        val sec = when (security) {
            SecurityType.NONE -> "None"
            SecurityType.TLS -> "TLS"
            SecurityType.REALITY -> "Reality"
            SecurityType.XTLS -> "XTLS"
        }
        val transport = when (network) {
            TransportType.TCP -> "TCP"
            TransportType.WS -> "WebSocket"
            TransportType.GRPC -> "gRPC"
            TransportType.HTTP -> "HTTP"
            TransportType.H2 -> "HTTP/2"
            TransportType.KCP -> "mKCP"
            TransportType.QUIC -> "QUIC"
            TransportType.HTTPUPGRADE -> "HTTPUpgrade"
            TransportType.XHTTP -> "xHTTP"
        }
        // A blank flow leaves the suffix null, so no trailing separator is added.
        val flowSuffix = flow.takeIf { it.isNotBlank() }?.let { mapFlowName(it) }
        return if (flowSuffix != null) "$sec \u00B7 $transport \u00B7 $flowSuffix" else "$sec \u00B7 $transport"
    }

    // Matching ignores case, so "XTLS-RPRX-VISION" also maps to "XTLS-Vision"; any other flow is
    // shown exactly as stored.
    private fun mapFlowName(flow: String): String = when (flow.lowercase()) {
        "xtls-rprx-vision" -> "XTLS-Vision"
        "xtls-rprx-direct" -> "XTLS-Direct"
        else -> flow
    }

    // Alias for sni with no fallback to host or address, so it is empty when the link gave no sni.
    val serverName: String get() = sni

    // Zero counts as reachable; only a negative pingMs, such as the default -1, reads as not
    // reachable.
    val isReachable: Boolean get() = pingMs >= 0

    /** Two-letter flag emoji resolved from [countryCode] (ISO 3166-1). */
    val flagEmoji: String get() = countryCodeToFlag(countryCode)

    companion object {
        // Link pieces shared by the parsers: userInfo is the percent-decoded text before '@'
        // (empty from parseGenericProxyUrl when there is none), remarks is the URL-decoded
        // fragment, and params is the query map from parseQueryParams.
        data class ParsedUserInfoUrl(
            val userInfo: String,
            val address: String,
            val port: Int,
            val remarks: String,
            val params: Map<String, String>,
        )

        private fun parseUserInfoUrl(url: String, prefix: String): ParsedUserInfoUrl? {
            return try {
                // The prefix is cut by length, not matched, so callers must pass a prefix as long
                // as the scheme actually present; letter case does not matter.
                val withoutProtocol = url.substring(prefix.length)
                // The '@' is looked for before the fragment, so one in the remarks does not split.
                val atIdx = withoutProtocol.substringBefore('#').lastIndexOf('@')
                if (atIdx < 0) return null
                val userInfo = withoutProtocol.substring(0, atIdx).percentDecode()

                val afterAt = withoutProtocol.substring(atIdx + 1)
                val fragIdx = afterAt.indexOf('#')
                // URLDecoder, unlike percentDecode, also turns '+' in the remarks into a space.
                val remarks = if (fragIdx >= 0) URLDecoder.decode(afterAt.substring(fragIdx + 1), "UTF-8") else ""
                val mainPart = if (fragIdx >= 0) afterAt.substring(0, fragIdx) else afterAt

                val queryIdx = mainPart.indexOf('?')
                val hostPort = if (queryIdx >= 0) mainPart.substring(0, queryIdx) else mainPart
                val queryStr = if (queryIdx >= 0) mainPart.substring(queryIdx + 1) else ""

                // Drops a trailing slash, as in "host:8443/", so that the port text parses.
                val authority = hostPort.trimEnd('/')
                val colonIdx = authority.lastIndexOf(':')
                if (colonIdx < 0) return null
                // Splitting at the last ':' keeps IPv6 literals whole: "[2001:db8::1]:443" gives
                // address "2001:db8::1" and port 443.
                val address = authority.substring(0, colonIdx).trim('[', ']')
                // A non-numeric port, as in "host:abc", becomes 443 instead of failing;
                // parseGenericProxyUrl and fromHysteriaUrl return null in that case.
                val port = authority.substring(colonIdx + 1).toIntOrNull() ?: 443

                ParsedUserInfoUrl(
                    userInfo = userInfo,
                    address = address,
                    port = port,
                    remarks = remarks,
                    params = parseQueryParams(queryStr),
                )
            } catch (_: Exception) { null }
        }

        // Splits at the first ':', so "user:pa:ss" gives ("user", "pa:ss") and "user" alone gives
        // ("user", "").
        private fun splitUserPass(userInfo: String): Pair<String, String> {
            if (userInfo.isBlank()) return "" to ""
            val colon = userInfo.indexOf(':')
            if (colon < 0) return userInfo to ""
            return userInfo.substring(0, colon) to userInfo.substring(colon + 1)
        }

        // Accepts a link with no credentials, which leaves uuid and password empty, but needs a
        // numeric port.
        fun fromSocksUrl(url: String): Server? {
            return try {
                // Both candidate prefixes are matched ignoring case; the parser only uses the
                // length of the chosen one.
                val prefix = if (url.startsWith("socks5://", true)) "socks5://" else "socks://"
                val parsed = parseGenericProxyUrl(url, prefix) ?: return null
                val (username, password) = splitUserPass(parsed.userInfo)
                // The id joins a protocol tag, address, port and username, so two links that
                // differ only in password or remarks get the same id.
                Server(
                    id = "socks|${parsed.address}:${parsed.port}:$username",
                    remarks = parsed.remarks,
                    protocol = OutboundProtocol.SOCKS,
                    address = parsed.address,
                    port = parsed.port,
                    uuid = username,
                    password = password,
                    countryCode = extractCountryCode(parsed.remarks),
                )
            } catch (_: Exception) { null }
        }

        // The scheme alone selects TLS: https gets SecurityType.TLS and http gets NONE. sni is
        // read only from the query.
        fun fromHttpProxyUrl(url: String): Server? {
            return try {
                val prefix = if (url.startsWith("https://", true)) "https://" else "http://"
                val parsed = parseGenericProxyUrl(url, prefix) ?: return null
                val (username, password) = splitUserPass(parsed.userInfo)
                val useTls = prefix == "https://"
                Server(
                    id = "http|${parsed.address}:${parsed.port}:$username",
                    remarks = parsed.remarks,
                    protocol = OutboundProtocol.HTTP,
                    address = parsed.address,
                    port = parsed.port,
                    uuid = username,
                    password = password,
                    security = if (useTls) SecurityType.TLS else SecurityType.NONE,
                    sni = parsed.params["sni"] ?: "",
                    countryCode = extractCountryCode(parsed.remarks),
                )
            } catch (_: Exception) { null }
        }

        // The whole user info is the password. sni falls back to the "peer" key when "sni" is
        // missing or blank, and either "insecure=1" or "allowInsecure=1" sets allowInsecure.
        fun fromAnytlsUrl(url: String): Server? {
            return try {
                val parsed = parseUserInfoUrl(url, "anytls://") ?: return null
                val params = parsed.params
                Server(
                    id = "anytls|${parsed.address}:${parsed.port}:${parsed.userInfo}",
                    remarks = parsed.remarks,
                    protocol = OutboundProtocol.ANYTLS,
                    address = parsed.address,
                    port = parsed.port,
                    password = parsed.userInfo,
                    sni = (params["sni"] ?: "").ifBlank { params["peer"] ?: "" },
                    alpn = params["alpn"] ?: "",
                    fingerprint = params["fp"] ?: "",
                    allowInsecure = params["insecure"] == "1" || params["allowInsecure"] == "1",
                    countryCode = extractCountryCode(parsed.remarks),
                )
            } catch (_: Exception) { null }
        }

        // The whole user info is the password, not split at ':'. alpn becomes "h3" when missing or
        // blank. Bandwidth reads "up" before "upmbps" and "down" before "downmbps"; a value that
        // is not a plain integer falls through to the next key and then to 0.
        fun fromHysteria2Url(url: String): Server? {
            return try {
                val prefix = if (url.startsWith("hy2://", true)) "hy2://" else "hysteria2://"
                val parsed = parseUserInfoUrl(url, prefix) ?: return null
                val params = parsed.params
                Server(
                    id = "hy2|${parsed.address}:${parsed.port}:${parsed.userInfo}",
                    remarks = parsed.remarks,
                    protocol = OutboundProtocol.HYSTERIA2,
                    address = parsed.address,
                    port = parsed.port,
                    password = parsed.userInfo,
                    sni = (params["sni"] ?: "").ifBlank { params["peer"] ?: "" },
                    alpn = params["alpn"]?.ifBlank { "h3" } ?: "h3",
                    allowInsecure = params["insecure"] == "1" || params["allowInsecure"] == "1",
                    obfsType = params["obfs"] ?: "",
                    obfsPassword = (params["obfs-password"] ?: "").ifBlank { params["obfsPassword"] ?: "" },
                    uploadMbps = params["up"]?.toIntOrNull() ?: params["upmbps"]?.toIntOrNull() ?: 0,
                    downloadMbps = params["down"]?.toIntOrNull() ?: params["downmbps"]?.toIntOrNull() ?: 0,
                    countryCode = extractCountryCode(parsed.remarks),
                )
            } catch (_: Exception) { null }
        }

        // Unlike Hysteria2, this link has no user info. The credential comes from the "auth" query
        // key, falling back to "authStr", and the authority is read directly once the fragment and
        // query are cut off.
        fun fromHysteriaUrl(url: String): Server? {
            return try {
                val prefix = if (url.startsWith("hy://", true)) "hy://" else "hysteria://"
                val withoutProtocol = url.substring(prefix.length)
                val fragIdx = withoutProtocol.indexOf('#')
                val remarks = if (fragIdx >= 0) URLDecoder.decode(withoutProtocol.substring(fragIdx + 1), "UTF-8") else ""
                val mainPart = if (fragIdx >= 0) withoutProtocol.substring(0, fragIdx) else withoutProtocol
                val queryIdx = mainPart.indexOf('?')
                val authority = if (queryIdx >= 0) mainPart.substring(0, queryIdx) else mainPart
                val params = parseQueryParams(if (queryIdx >= 0) mainPart.substring(queryIdx + 1) else "")

                val colon = authority.lastIndexOf(':')
                if (colon < 0) return null
                val address = authority.substring(0, colon).trim('[', ']')
                // A missing or non-numeric port rejects the link here instead of defaulting.
                val port = authority.substring(colon + 1).toIntOrNull() ?: return null

                val auth = params["auth"] ?: ""

                // sni prefers "peer" and uses "sni" only when peer is missing or blank, the
                // reverse of the Hysteria2 and AnyTLS parsers. Only "insecure=1" sets
                // allowInsecure.
                Server(
                    id = "hy|$address:$port:${params["auth"] ?: ""}",
                    remarks = remarks,
                    protocol = OutboundProtocol.HYSTERIA,
                    address = address,
                    port = port,
                    authStr = auth.ifBlank { params["authStr"] ?: "" },
                    sni = params["peer"]?.ifBlank { params["sni"] ?: "" } ?: params["sni"] ?: "",
                    alpn = params["alpn"]?.ifBlank { "h3" } ?: "h3",
                    allowInsecure = params["insecure"] == "1",
                    obfsType = params["obfs"] ?: "",
                    obfsPassword = params["obfsParam"] ?: "",
                    uploadMbps = params["upmbps"]?.toIntOrNull() ?: 0,
                    downloadMbps = params["downmbps"]?.toIntOrNull() ?: 0,
                    countryCode = extractCountryCode(remarks),
                )
            } catch (_: Exception) { null }
        }

        // The user info is "uuid:password", split at its first ':'. Defaults fill in congestion
        // control "bbr", UDP relay mode "native" and alpn "h3". disableSni is set by
        // "disable_sni=1" or by an "sni" key that is present but blank; a missing sni key leaves
        // it false.
        fun fromTuicUrl(url: String): Server? {
            return try {
                val parsed = parseUserInfoUrl(url, "tuic://") ?: return null
                val params = parsed.params
                val (uuid, password) = splitUserPass(parsed.userInfo)
                Server(
                    id = "tuic|${parsed.address}:${parsed.port}:$uuid",
                    remarks = parsed.remarks,
                    protocol = OutboundProtocol.TUIC,
                    address = parsed.address,
                    port = parsed.port,
                    uuid = uuid,
                    password = password,
                    sni = params["sni"] ?: "",
                    alpn = params["alpn"]?.ifBlank { "h3" } ?: "h3",
                    allowInsecure = params["allow_insecure"] == "1" || params["allowInsecure"] == "1" || params["insecure"] == "1",
                    congestionControl = (params["congestion_control"] ?: "").ifBlank { params["congestion"] ?: "" }.ifBlank { "bbr" },
                    udpRelayMode = (params["udp_relay_mode"] ?: "").ifBlank { "native" },
                    disableSni = params["disable_sni"] == "1" || params["sni"]?.isBlank() == true,
                    zeroRtt = params["zero_rtt_handshake"] == "1" || params["zero_rtt"] == "1",
                    countryCode = extractCountryCode(parsed.remarks),
                )
            } catch (_: Exception) { null }
        }

        // A private key and a peer public key are both required. Each may come from several query
        // spellings, tried left to right, and the private key is taken from the user info before
        // the query.
        fun fromWireguardUrl(url: String): Server? {
            return try {
                val prefix = if (url.startsWith("wg://", true)) "wg://" else "wireguard://"
                // A link without userinfo is read as one with an empty userinfo, so the key can
                // come from the query.
                val parsed = parseUserInfoUrl(url, prefix) ?: parseUserInfoUrl(prefix + "@" + url.substring(prefix.length), prefix) ?: return null
                val params = parsed.params
                val privateKey = parsed.userInfo.ifBlank { params["privatekey"] ?: "" }.ifBlank { params["private_key"] ?: "" }
                val peerPublicKey = (params["publickey"] ?: "").ifBlank { params["public_key"] ?: "" }.ifBlank { params["peer"] ?: "" }
                if (privateKey.isBlank() || peerPublicKey.isBlank()) return null
                Server(
                    id = "wg|${parsed.address}:${parsed.port}:${peerPublicKey.take(8)}",
                    remarks = parsed.remarks,
                    protocol = OutboundProtocol.WIREGUARD,
                    address = parsed.address,
                    port = parsed.port,
                    wireguardPrivateKey = privateKey,
                    wireguardPeerPublicKey = peerPublicKey,
                    wireguardPresharedKey = (params["presharedkey"] ?: "").ifBlank { params["pre_shared_key"] ?: "" }.ifBlank { params["preshared"] ?: "" },
                    wireguardLocalAddress = (params["address"] ?: "").ifBlank { params["addr"] ?: "" }.ifBlank { "10.0.0.2/32" },
                    wireguardMtu = params["mtu"]?.toIntOrNull() ?: 0,
                    wireguardKeepalive = params["keepalive"]?.toIntOrNull() ?: 0,
                    wireguardReserved = params["reserved"] ?: "",
                    countryCode = extractCountryCode(parsed.remarks),
                )
            } catch (_: Exception) { null }
        }

        // The user info is the password. The ShadowTLS version defaults to 3 when the "version"
        // key is missing or not numeric.
        fun fromShadowtlsUrl(url: String): Server? {
            return try {
                val parsed = parseUserInfoUrl(url, "shadowtls://") ?: return null
                val params = parsed.params
                Server(
                    id = "shadowtls|${parsed.address}:${parsed.port}:${parsed.userInfo}",
                    remarks = parsed.remarks,
                    protocol = OutboundProtocol.SHADOWTLS,
                    address = parsed.address,
                    port = parsed.port,
                    password = parsed.userInfo,
                    sni = params["sni"] ?: "",
                    alpn = params["alpn"] ?: "",
                    shadowtlsVersion = params["version"]?.toIntOrNull() ?: 3,
                    fingerprint = params["fp"] ?: "",
                    allowInsecure = params["insecure"] == "1",
                    countryCode = extractCountryCode(parsed.remarks),
                )
            } catch (_: Exception) { null }
        }

        private fun parseGenericProxyUrl(url: String, prefix: String): ParsedUserInfoUrl? {
            return try {
                val withoutProtocol = url.substring(prefix.length)
                val fragIdx = withoutProtocol.indexOf('#')
                val remarks = if (fragIdx >= 0) URLDecoder.decode(withoutProtocol.substring(fragIdx + 1), "UTF-8") else ""
                val mainPart = if (fragIdx >= 0) withoutProtocol.substring(0, fragIdx) else withoutProtocol
                val queryIdx = mainPart.indexOf('?')
                val authority = if (queryIdx >= 0) mainPart.substring(0, queryIdx) else mainPart
                val query = if (queryIdx >= 0) mainPart.substring(queryIdx + 1) else ""

                val atIdx = authority.lastIndexOf('@')
                val userInfo = if (atIdx >= 0) authority.substring(0, atIdx).percentDecode() else ""
                // Strips the slash in forms like "host:8080/" before the port is split off.
                val hostPort = (if (atIdx >= 0) authority.substring(atIdx + 1) else authority).trimEnd('/')
                val colonIdx = hostPort.lastIndexOf(':')
                if (colonIdx < 0) return null
                val address = hostPort.substring(0, colonIdx).trim('[', ']')
                val port = hostPort.substring(colonIdx + 1).toIntOrNull() ?: return null
                ParsedUserInfoUrl(userInfo, address, port, remarks, parseQueryParams(query))
            } catch (_: Exception) { null }
        }

        // Decodes padded base64 in either alphabet: Android's URL-safe decoder skips the standard
        // alphabet's '+' and '/', so they are read as '-' and '_'.
        private fun decodeEitherBase64(padded: String) =
            String(Base64.decode(padded.replace('+', '-').replace('/', '_'), Base64.URL_SAFE), Charsets.UTF_8)

        // Decodes each valid "%XY" into one raw byte and writes other characters as their UTF-8
        // bytes, then decodes the collected bytes as UTF-8 once. That way multi-byte sequences
        // like "%C3%A9" become one character. Unlike URLDecoder it leaves '+' alone and keeps a
        // bad escape as literal text.
        private fun String.percentDecode(): String {
            // Text with no '%' is returned as is, without the byte round trip.
            if (!contains('%')) return this
            val out = java.io.ByteArrayOutputStream(length)
            var i = 0
            while (i < length) {
                val c = this[i]
                // A '%' needs two characters after it, so "%4" at the end, or "%zz", fails a check
                // and is copied literally.
                if (c == '%' && i + 2 < length) {
                    val hi = Character.digit(this[i + 1], 16)
                    val lo = Character.digit(this[i + 2], 16)
                    if (hi >= 0 && lo >= 0) {
                        out.write((hi shl 4) or lo)
                        i += 3
                        continue
                    }
                }
                out.write(c.toString().toByteArray(Charsets.UTF_8))
                i++
            }
            return String(out.toByteArray(), Charsets.UTF_8)
        }

        /**
         * Parse a URI query string into a [Map<String, String>]. Keys are
         * kept as written; values are decoded with URLDecoder.
         */
        private fun parseQueryParams(query: String): Map<String, String> {
            // A blank or empty query gives an empty map.
            if (query.isBlank()) return emptyMap()
            // associate keeps the last value for a repeated key, so "a=1&a=2" gives a=2. Only the
            // first '=' splits, so "path=/x=y" keeps "/x=y" as the value.
            return query.split('&').associate { kv ->
                val eq = kv.indexOf('=')
                // A segment without '=', such as "insecure" in "insecure&sni=a", maps to an empty
                // string, so checks like == "1" treat it as off.
                if (eq < 0) kv to "" else {
                    val key = kv.substring(0, eq)
                    val value = kv.substring(eq + 1)
                    // Only values are decoded. A malformed escape makes URLDecoder throw, which
                    // the calling parser's catch turns into null.
                    key to URLDecoder.decode(value, "UTF-8")
                }
            }
        }

        // Shared field mapping for VLESS and Trojan. The callers decide security, network and
        // flow; every other field comes straight from the query keys below.
        private fun buildFromParsed(
            parsed: ParsedUserInfoUrl,
            protocol: OutboundProtocol,
            uuid: String = "",
            password: String = "",
            flow: String = "",
            network: TransportType,
            security: SecurityType,
            params: Map<String, String>,
        ): Server {
            // The id uses the uuid for VLESS and falls back to the password for Trojan, whose uuid
            // is empty.
            val credential = uuid.ifBlank { password }
            return Server(
                id = "${protocol.wire}|${parsed.address}:${parsed.port}:$credential",
                remarks = parsed.remarks,
                protocol = protocol,
                address = parsed.address,
                port = parsed.port,
                uuid = uuid,
                password = password,
                network = network,
                security = security,
                flow = flow,
                sni = params["sni"] ?: "",
                alpn = params["alpn"] ?: "",
                fingerprint = params["fp"] ?: "",
                allowInsecure = params["allowInsecure"] == "1" || params["allowinsecure"] == "1",
                publicKey = params["pbk"] ?: "",
                shortId = params["sid"] ?: "",
                spiderX = params["spx"] ?: "",
                host = params["host"] ?: "",
                path = params["path"] ?: "",
                // gRPC links without an explicit service name carry it in the path
                serviceName = (params["serviceName"] ?: "").ifBlank { params["servicename"] ?: "" }.ifBlank {
                    // Reached only when both serviceName spellings are blank; for
                    // "type=grpc&path=/svc" it gives "svc". The same "mode" value feeds both
                    // grpcMultiMode, set only for "multi" in any case, and the raw mode string.
                    if (TransportType.fromWire(params["type"]) == TransportType.GRPC) (params["path"] ?: "").trimStart('/') else ""
                },
                grpcMultiMode = params["mode"].orEmpty().equals("multi", ignoreCase = true),
                headerType = (params["headerType"] ?: "").ifBlank { params["headertype"] ?: "" },
                quicSecurity = params["quicSecurity"] ?: "",
                quicKey = params["key"] ?: "",
                kcpSeed = params["seed"] ?: "",
                mode = params["mode"] ?: "",
                countryCode = extractCountryCode(parsed.remarks),
            )
        }

        fun fromVlessUrl(url: String): Server? {
            val parsed = parseUserInfoUrl(url, "vless://") ?: return null
            val params = parsed.params
            // Lowercasing makes "REALITY" and "reality" reach fromWire alike.
            val explicitSecurity = params["security"]?.lowercase()
            val sec = when {
                !explicitSecurity.isNullOrBlank() -> SecurityType.fromWire(explicitSecurity)
                (params["pbk"] ?: "").isNotBlank() -> SecurityType.REALITY
                (params["sni"] ?: "").isNotBlank() || (params["fp"] ?: "").isNotBlank() || (params["alpn"] ?: "").isNotBlank() -> SecurityType.TLS
                else -> SecurityType.NONE
            }
            val net = TransportType.fromWire(params["type"])
            val flowParam = params["flow"] ?: ""
            // An explicit flow is kept as written, even on a transport other than TCP.
            val flow = flowParam.ifBlank {
                // TCP with Reality or XTLS defaults to the Vision flow.
                if (net == TransportType.TCP &&
                    (sec == SecurityType.REALITY || sec == SecurityType.XTLS)) "xtls-rprx-vision"
                else ""
            }
            // The uuid is the whole user info, not split at ':'.
            return buildFromParsed(parsed, OutboundProtocol.VLESS, uuid = parsed.userInfo, flow = flow, network = net, security = sec, params = params)
        }

        // Trojan has no inference: a missing "security" key is read as "tls", and the whole user
        // info is the password.
        fun fromTrojanUrl(url: String): Server? {
            val parsed = parseUserInfoUrl(url, "trojan://") ?: return null
            val params = parsed.params
            val sec = SecurityType.fromWire(params["security"] ?: "tls")
            val net = TransportType.fromWire(params["type"])
            return buildFromParsed(parsed, OutboundProtocol.TROJAN, password = parsed.userInfo, flow = params["flow"] ?: "", network = net, security = sec, params = params)
        }

        // The link body is base64 of a JSON object with keys such as add, port, id, ps, net, tls
        // and path. The method returns null when decoding or parsing fails or a required key is
        // missing.
        fun fromVmessUrl(url: String): Server? {
            return try {
                // Only the exact lowercase and uppercase prefixes are removed.
                val b64 = url.removePrefix("vmess://").removePrefix("VMESS://")
                // Pads to a multiple of four: a 10-character body gets "==" to reach 12, because
                // (10 + 3) / 4 * 4 = 12, while an already padded body is unchanged.
                val padded = b64.padEnd((b64.length + 3) / 4 * 4, '=')
                // Tries either alphabet first; what still fails is retried with the standard
                // alphabet.
                val json = runCatching {
                    decodeEitherBase64(padded)
                }.getOrElse {
                    String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
                }
                // If neither decode yields valid JSON, the JSONObject constructor throws and the
                // catch below returns null.
                val obj = JSONObject(json)
                val address = obj.optString("add")
                // The port may come as a string or a number; optString covers both, and optInt is
                // the fallback.
                val port = obj.optString("port").toIntOrNull() ?: obj.optInt("port", 0)
                val uuid = obj.optString("id")
                // A link missing the address or the id, or with port 0, is rejected.
                if (address.isBlank() || port == 0 || uuid.isBlank()) return null
                val remarks = obj.optString("ps")
                val net = TransportType.fromWire(obj.optString("net"))
                val tls = obj.optString("tls")
                // An empty "tls" value is read as "none".
                val sec = SecurityType.fromWire(tls.ifBlank { "none" })
                val pathVal = obj.optString("path")
                // For gRPC the service name is "path" without leading slashes. "type" here is the
                // header type, not the transport, which comes from "net".
                Server(
                    id = "vmess|$address:$port:$uuid",
                    remarks = remarks,
                    protocol = OutboundProtocol.VMESS,
                    address = address,
                    port = port,
                    uuid = uuid,
                    alterId = obj.optString("aid").toIntOrNull() ?: obj.optInt("aid", 0),
                    network = net,
                    security = sec,
                    sni = obj.optString("sni"),
                    alpn = obj.optString("alpn"),
                    fingerprint = obj.optString("fp"),
                    host = obj.optString("host"),
                    path = pathVal,
                    serviceName = if (net == TransportType.GRPC) pathVal.trimStart('/') else "",
                    grpcMultiMode = obj.optString("mode").equals("multi", ignoreCase = true),
                    headerType = obj.optString("type"),
                    countryCode = extractCountryCode(remarks),
                )
            } catch (_: Exception) {
                null
            }
        }

        // Returns null when the credentials lack a ':' or the server part lacks a numeric port;
        // any query after '?' is dropped.
        fun fromShadowsocksUrl(url: String): Server? {
            return try {
                // Only the exact lowercase and uppercase prefixes are removed.
                val withoutScheme = url.removePrefix("ss://").removePrefix("SS://")
                val hashIdx = withoutScheme.indexOf('#')
                val remarks = if (hashIdx >= 0) URLDecoder.decode(withoutScheme.substring(hashIdx + 1), "UTF-8") else ""
                val mainPart = if (hashIdx >= 0) withoutScheme.substring(0, hashIdx) else withoutScheme

                // The last '@' splits, so for a plain user part such as "m:p@x@host:1" the
                // password keeps "p@x".
                val atIdx = mainPart.lastIndexOf('@')
                // Two layouts are accepted: base64("method:password")@host:port, and
                // base64("method:password@host:port") as a whole, in either base64 alphabet. A
                // userinfo with a ':' (never in base64) is plain, percent-encoded "method:password",
                // as is one that does not decode.
                val (methodRaw, password, serverPart) = if (atIdx >= 0) {
                    val userB64 = mainPart.substring(0, atIdx)
                    val serverAndQuery = mainPart.substring(atIdx + 1)
                    // A plain part like "aes-256-gcm:p%40ss" has a ':' and becomes
                    // "aes-256-gcm:p@ss". A part that fails to decode as base64 falls back to
                    // itself and must then hold a ':'.
                    val decoded = if (':' in userB64) userB64.percentDecode() else runCatching {
                        val p = userB64.padEnd((userB64.length + 3) / 4 * 4, '=')
                        decodeEitherBase64(p)
                    }.getOrDefault(userB64)
                    val colon = decoded.indexOf(':')
                    // This return leaves the whole function with null, not just the if branch.
                    if (colon < 0) return null
                    Triple(decoded.substring(0, colon), decoded.substring(colon + 1), serverAndQuery)
                } else {
                    // In the whole-base64 layout a decode failure throws, and the outer catch
                    // returns null.
                    val decoded = decodeEitherBase64(mainPart.padEnd((mainPart.length + 3) / 4 * 4, '='))
                    // The last '@' in the decoded text splits, so the password may contain '@'.
                    // The first ':' then splits method from password, so the password may contain
                    // ':' too.
                    val at = decoded.lastIndexOf('@')
                    if (at < 0) return null
                    val credentials = decoded.substring(0, at)
                    val serverAndQuery = decoded.substring(at + 1)
                    val colon = credentials.indexOf(':')
                    if (colon < 0) return null
                    Triple(credentials.substring(0, colon), credentials.substring(colon + 1), serverAndQuery)
                }

                // Text after '?' and a trailing '/' are cut before the port is read, and IPv6
                // brackets are removed as in parseUserInfoUrl.
                val serverOnly = serverPart.substringBefore('?').trimEnd('/')
                val lastColon = serverOnly.lastIndexOf(':')
                if (lastColon < 0) return null
                val address = serverOnly.substring(0, lastColon).trim('[', ']')
                val port = serverOnly.substring(lastColon + 1).toIntOrNull() ?: return null

                // The id uses the password as its credential, so entries for the same host, port
                // and password share an id even if their methods differ.
                Server(
                    id = "ss|$address:$port:$password",
                    remarks = remarks,
                    protocol = OutboundProtocol.SHADOWSOCKS,
                    address = address,
                    port = port,
                    method = methodRaw,
                    password = password,
                    countryCode = extractCountryCode(remarks),
                )
            } catch (_: Exception) {
                null
            }
        }

        // Whitespace at both ends is removed, and the trimmed link is what each parser receives.
        // An unrecognised scheme returns null. Any http or https link with a host and numeric port
        // is read as an HTTP proxy.
        fun fromShareUrl(url: String): Server? {
            val normalized = url.trim()
            return when {
                normalized.startsWith("vless://", ignoreCase = true) -> fromVlessUrl(normalized)
                normalized.startsWith("vmess://", ignoreCase = true) -> fromVmessUrl(normalized)
                normalized.startsWith("trojan://", ignoreCase = true) -> fromTrojanUrl(normalized)
                normalized.startsWith("ss://", ignoreCase = true) -> fromShadowsocksUrl(normalized)
                normalized.startsWith("socks://", ignoreCase = true) ||
                    normalized.startsWith("socks5://", ignoreCase = true) -> fromSocksUrl(normalized)
                normalized.startsWith("http://", ignoreCase = true) ||
                    normalized.startsWith("https://", ignoreCase = true) -> fromHttpProxyUrl(normalized)
                normalized.startsWith("hysteria2://", ignoreCase = true) ||
                    normalized.startsWith("hy2://", ignoreCase = true) -> fromHysteria2Url(normalized)
                normalized.startsWith("hysteria://", ignoreCase = true) ||
                    normalized.startsWith("hy://", ignoreCase = true) -> fromHysteriaUrl(normalized)
                normalized.startsWith("tuic://", ignoreCase = true) -> fromTuicUrl(normalized)
                normalized.startsWith("anytls://", ignoreCase = true) -> fromAnytlsUrl(normalized)
                normalized.startsWith("shadowtls://", ignoreCase = true) -> fromShadowtlsUrl(normalized)
                normalized.startsWith("wireguard://", ignoreCase = true) ||
                    normalized.startsWith("wg://", ignoreCase = true) -> fromWireguardUrl(normalized)
                else -> null
            }
        }

        // Tries three sources in turn: a leading flag pair, then country names anywhere in the
        // uppercased remarks, then a bracketed two-letter code anywhere, so "[jp]" becomes "JP".
        // It returns an empty string when none match.
        internal fun extractCountryCode(remarks: String): String {
            // Pull a leading flag emoji if present and convert the
            // regional-indicator pair into ISO-3166 alpha-2.
            val (emojiCode, _) = stripLeadingFlagEmoji(remarks)
            if (emojiCode.isNotEmpty()) return emojiCode

            // Each name is a plain substring test, so "UKRAINE" must stay before "UK", which it
            // contains. "Frankfurt Germany 2" gives "DE".
            val upper = remarks.uppercase()
            // Checked in order; the first name contained in the remarks wins.
            val countryPatterns = mapOf(
                "GERMANY" to "DE",
                "NETHERLANDS" to "NL",
                "FRANCE" to "FR",
                "FINLAND" to "FI",
                "SWEDEN" to "SE",
                "NORWAY" to "NO",
                "UKRAINE" to "UA",
                "UK" to "GB", "UNITED KINGDOM" to "GB", "ENGLAND" to "GB",
                "USA" to "US", "UNITED STATES" to "US", "AMERICA" to "US",
                "CANADA" to "CA", "AUSTRALIA" to "AU",
                "JAPAN" to "JP", "SINGAPORE" to "SG", "HONG KONG" to "HK",
                "SOUTH KOREA" to "KR", "INDIA" to "IN", "BRAZIL" to "BR",
                "RUSSIA" to "RU", "TURKEY" to "TR",
                "POLAND" to "PL", "CZECH" to "CZ", "SWITZERLAND" to "CH",
                "AUSTRIA" to "AT", "SPAIN" to "ES", "ITALY" to "IT",
                "PORTUGAL" to "PT",
            )
            for ((name, code) in countryPatterns) {
                if (upper.contains(name)) return code
            }

            // Explicit 2-letter ISO bracket pattern only — `[DE]`, not bare words.
            Regex("""\[([A-Z]{2})]""").find(remarks.uppercase())?.let { return it.groupValues[1] }

            // Empty means no country, and countryCodeToFlag turns it into its fallback string.
            return ""
        }

        /** Strip a leading flag emoji (and any trailing separators) from
         *  [text]. Returns the 2-letter ISO country code (uppercase A–Z)
         *  parsed from the regional-indicator pair, plus the remainder.
         *  Returns an empty code and the unchanged text when no flag
         *  prefix is present. */
        internal fun stripLeadingFlagEmoji(text: String): Pair<String, String> {
            // Each regional indicator lies outside the Basic Multilingual Plane and takes two
            // UTF-16 chars, so a flag pair needs at least four chars.
            if (text.length < 4) return "" to text
            val cp1 = text.codePointAt(0)
            // 0x1F1E6..0x1F1FF is the Unicode block of 26 regional indicators, for A to Z.
            if (cp1 !in 0x1F1E6..0x1F1FF) return "" to text
            val cp1Len = Character.charCount(cp1)
            // Checks that there is room for a second code point after the first.
            if (text.length < cp1Len + 2) return "" to text
            val cp2 = text.codePointAt(cp1Len)
            if (cp2 !in 0x1F1E6..0x1F1FF) return "" to text
            val cp2Len = Character.charCount(cp2)
            // Each indicator maps back by its offset from the first one, so the indicators for D
            // and E give "DE".
            val code = "" +
                (cp1 - 0x1F1E6 + 'A'.code).toChar() +
                (cp2 - 0x1F1E6 + 'A'.code).toChar()
            // Separators are trimmed only at the start: a flag followed by " · Berlin | 1" leaves
            // "Berlin | 1".
            val rest = text.substring(cp1Len + cp2Len).trimStart { ch ->
                ch.isWhitespace() || ch == '·' || ch == '|' || ch == '-' || ch == '—' || ch == ':'
            }
            return code to rest
        }

        // Inverse of the mapping in stripLeadingFlagEmoji: "de" is uppercased char by char and
        // becomes the indicator pair for D and E.
        private fun countryCodeToFlag(code: String): String {
            // Any code that is not exactly two chars, including the empty default, gets this fixed
            // fallback string.
            if (code.length != 2) return "\uD83C\uDF0D"
            val cps = intArrayOf(
                0x1F1E6 + (code[0].uppercaseChar() - 'A'),
                0x1F1E6 + (code[1].uppercaseChar() - 'A'),
            )
            // Builds the string from two code points, which gives four UTF-16 chars.
            return String(cps, 0, 2)
        }
    }
}
