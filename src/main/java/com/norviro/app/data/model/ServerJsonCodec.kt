package com.norviro.app.data.model

import org.json.JSONArray
import org.json.JSONObject

/** Stores servers as a plain JSON array of their fields (the cached_servers preference). */
object ServerJsonCodec {
    fun encode(servers: List<Server>): String {
        val array = JSONArray()
        servers.forEach { array.put(toJson(it)) }
        return array.toString()
    }

    /** Entries that do not decode are skipped. */
    fun decode(json: String): List<Server> {
        val array = JSONArray(json)
        return (0 until array.length()).mapNotNull { i ->
            runCatching { fromJson(array.getJSONObject(i)) }.getOrNull()
        }
    }

    private fun toJson(s: Server): JSONObject = JSONObject()
        .put("id", s.id)
        .put("remarks", s.remarks)
        .put("protocol", s.protocol.name)
        .put("address", s.address)
        .put("port", s.port)
        .put("uuid", s.uuid)
        .put("password", s.password)
        .put("method", s.method)
        .put("alterId", s.alterId)
        .put("network", s.network.name)
        .put("security", s.security.name)
        .put("flow", s.flow)
        .put("sni", s.sni)
        .put("alpn", s.alpn)
        .put("fingerprint", s.fingerprint)
        .put("allowInsecure", s.allowInsecure)
        .put("publicKey", s.publicKey)
        .put("shortId", s.shortId)
        .put("spiderX", s.spiderX)
        .put("host", s.host)
        .put("path", s.path)
        .put("serviceName", s.serviceName)
        .put("grpcMultiMode", s.grpcMultiMode)
        .put("headerType", s.headerType)
        .put("quicSecurity", s.quicSecurity)
        .put("quicKey", s.quicKey)
        .put("kcpSeed", s.kcpSeed)
        .put("mode", s.mode)
        .put("obfsType", s.obfsType)
        .put("obfsPassword", s.obfsPassword)
        .put("uploadMbps", s.uploadMbps)
        .put("downloadMbps", s.downloadMbps)
        .put("congestionControl", s.congestionControl)
        .put("udpRelayMode", s.udpRelayMode)
        .put("disableSni", s.disableSni)
        .put("zeroRtt", s.zeroRtt)
        .put("authStr", s.authStr)
        .put("wireguardPrivateKey", s.wireguardPrivateKey)
        .put("wireguardPeerPublicKey", s.wireguardPeerPublicKey)
        .put("wireguardPresharedKey", s.wireguardPresharedKey)
        .put("wireguardLocalAddress", s.wireguardLocalAddress)
        .put("wireguardMtu", s.wireguardMtu)
        .put("wireguardKeepalive", s.wireguardKeepalive)
        .put("wireguardReserved", s.wireguardReserved)
        .put("shadowtlsVersion", s.shadowtlsVersion)
        .put("countryCode", s.countryCode)
        .put("pingMs", s.pingMs)

    private fun fromJson(o: JSONObject): Server = Server(
        id = o.getString("id"),
        remarks = o.optString("remarks"),
        protocol = OutboundProtocol.valueOf(o.getString("protocol")),
        address = o.getString("address"),
        port = o.getInt("port"),
        uuid = o.optString("uuid"),
        password = o.optString("password"),
        method = o.optString("method"),
        alterId = o.optInt("alterId"),
        network = TransportType.valueOf(o.optString("network", "TCP")),
        security = SecurityType.valueOf(o.optString("security", "NONE")),
        flow = o.optString("flow"),
        sni = o.optString("sni"),
        alpn = o.optString("alpn"),
        fingerprint = o.optString("fingerprint"),
        allowInsecure = o.optBoolean("allowInsecure"),
        publicKey = o.optString("publicKey"),
        shortId = o.optString("shortId"),
        spiderX = o.optString("spiderX"),
        host = o.optString("host"),
        path = o.optString("path"),
        serviceName = o.optString("serviceName"),
        grpcMultiMode = o.optBoolean("grpcMultiMode"),
        headerType = o.optString("headerType"),
        quicSecurity = o.optString("quicSecurity"),
        quicKey = o.optString("quicKey"),
        kcpSeed = o.optString("kcpSeed"),
        mode = o.optString("mode"),
        obfsType = o.optString("obfsType"),
        obfsPassword = o.optString("obfsPassword"),
        uploadMbps = o.optInt("uploadMbps"),
        downloadMbps = o.optInt("downloadMbps"),
        congestionControl = o.optString("congestionControl"),
        udpRelayMode = o.optString("udpRelayMode"),
        disableSni = o.optBoolean("disableSni"),
        zeroRtt = o.optBoolean("zeroRtt"),
        authStr = o.optString("authStr"),
        wireguardPrivateKey = o.optString("wireguardPrivateKey"),
        wireguardPeerPublicKey = o.optString("wireguardPeerPublicKey"),
        wireguardPresharedKey = o.optString("wireguardPresharedKey"),
        wireguardLocalAddress = o.optString("wireguardLocalAddress"),
        wireguardMtu = o.optInt("wireguardMtu"),
        wireguardKeepalive = o.optInt("wireguardKeepalive"),
        wireguardReserved = o.optString("wireguardReserved"),
        shadowtlsVersion = o.optInt("shadowtlsVersion"),
        countryCode = o.optString("countryCode"),
        pingMs = o.optLong("pingMs", -1),
    )
}
