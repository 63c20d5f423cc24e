/*
 * Checks the JSON that buildSingBoxConfig writes for one server, a set of credentials and routing
 * preferences, parsing it with org.json and reading selected fields back. config wraps the
 * builder, and outbound takes the first entry of outbounds, which these tests treat as the
 * server's own outbound. Each test covers one family of OutboundProtocol values, starting from a
 * bare server at h.example:8443 and copying in only the fields that protocol uses. The vpn flag
 * switches between the full VPN configuration and one with no routing rules, as the first test
 * shows.
 */
package app.singbox

import com.norviro.app.core.xray.RoutingPreferences
import com.norviro.app.core.xray.SocksCredentials
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.SecurityType
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.TransportType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingBoxConfigTest {
    /**
     * Port, user and password of the local SOCKS inbound; the first test finds them in
     * inbounds[0].
     */
    private val credentials = SocksCredentials(24567, "user1", "secret1")

    /**
     * vpn defaults to true, so every test except the one passing false checks the VPN form.
     */
    private fun config(server: Server, routing: RoutingPreferences = RoutingPreferences(), vpn: Boolean = true) =
        JSONObject(buildSingBoxConfig(server, credentials, routing, vpn))

    private fun outbound(server: Server) = config(server).getJSONArray("outbounds").getJSONObject(0)

    /**
     * Address and port are the connection fields every protocol shares here; tests add the rest
     * with copy.
     */
    private fun server(protocol: OutboundProtocol) = Server(id = "x", remarks = "", protocol = protocol, address = "h.example", port = 8443)

    @Test
    fun socksInboundAndBypassRulesOnlyForTheVpnRun() {
        // Positional arguments fill RoutingPreferences with a flag, a domain list, a CIDR list and
        // a package set, and each value must appear in the rules.
        val routing = RoutingPreferences(true, listOf("example.org"), listOf("10.1.0.0/16"), setOf("org.app"))
        val vpn = config(server(OutboundProtocol.SHADOWSOCKS), routing)
        val inbound = vpn.getJSONArray("inbounds").getJSONObject(0)
        // The inbound listens on loopback only, at the credentials' port.
        assertEquals("127.0.0.1", inbound.getString("listen"))
        assertEquals(24567, inbound.getInt("listen_port"))
        assertEquals("secret1", inbound.getJSONArray("users").getJSONObject(0).getString("password"))
        val route = vpn.getJSONObject("route")
        assertEquals("proxy", route.getString("final"))
        val rules = route.getJSONArray("rules").toString()
        // Rules are searched as one string: the sniff action, the xn--p1ai zone and every
        // preference value must each appear somewhere in it.
        for (part in listOf("\"sniff\"", "xn--p1ai", "example.org", "10.1.0.0", "org.app")) assertTrue(part, part in rules)

        val ping = config(server(OutboundProtocol.SHADOWSOCKS), routing, vpn = false)
        // Without VPN the route has no rules at all, so neither bypass nor sniffing applies.
        assertEquals(0, ping.getJSONObject("route").getJSONArray("rules").length())
    }

    @Test
    fun v2rayFamilyCarriesTlsRealityAndTransport() {
        // REALITY security puts sni and key material under tls, and GRPC puts serviceName under
        // transport.
        val vless = outbound(server(OutboundProtocol.VLESS).copy(uuid = "id-1", flow = "xtls-rprx-vision",
            security = SecurityType.REALITY, sni = "cdn.example", publicKey = "pk", shortId = "ab",
            network = TransportType.GRPC, serviceName = "svc"))
        assertEquals("vless", vless.getString("type"))
        assertEquals("h.example", vless.getString("server"))
        assertEquals(8443, vless.getInt("server_port"))
        assertEquals("xtls-rprx-vision", vless.getString("flow"))
        val tls = vless.getJSONObject("tls")
        assertEquals("cdn.example", tls.getString("server_name"))
        // public_key sits under tls.reality, not directly under tls.
        assertEquals("pk", tls.getJSONObject("reality").getString("public_key"))
        assertEquals("svc", vless.getJSONObject("transport").getString("service_name"))

        val vmess = outbound(server(OutboundProtocol.VMESS).copy(uuid = "id-2", network = TransportType.WS, path = "/ws", host = "w.example"))
        // VMess gets security auto, and no tls block, when the server sets no security.
        assertEquals("auto", vmess.getString("security"))
        assertFalse(vmess.has("tls"))
        // The WS host goes under transport.headers as Host, with a capital H.
        assertEquals("w.example", vmess.getJSONObject("transport").getJSONObject("headers").getString("Host"))

        val trojan = outbound(server(OutboundProtocol.TROJAN).copy(password = "pw", security = SecurityType.TLS))
        assertEquals("pw", trojan.getString("password"))
        // Trojan with TLS security gets tls.enabled set to true.
        assertTrue(trojan.getJSONObject("tls").getBoolean("enabled"))
    }

    @Test
    fun shadowsocksAndPlainProxies() {
        val ss = outbound(server(OutboundProtocol.SHADOWSOCKS).copy(method = "chacha20-ietf-poly1305", password = "pw"))
        assertEquals("shadowsocks", ss.getString("type"))
        assertEquals("chacha20-ietf-poly1305", ss.getString("method"))
        // SOCKS takes its username from uuid.
        val socks = outbound(server(OutboundProtocol.SOCKS).copy(uuid = "u", password = "p"))
        assertEquals("u", socks.getString("username"))
        val http = outbound(server(OutboundProtocol.HTTP).copy(security = SecurityType.TLS))
        assertEquals("http", http.getString("type"))
        // HTTP gets a tls block only from SecurityType.TLS, and it has no username when uuid is
        // unset.
        assertTrue(http.has("tls"))
        assertFalse(http.has("username"))
    }

    @Test
    fun quicFamilyAlwaysRunsTls() {
        // Hysteria2 has no security set, yet tls.enabled is true.
        val hy2 = outbound(server(OutboundProtocol.HYSTERIA2).copy(password = "pw", obfsType = "salamander", obfsPassword = "ob", uploadMbps = 50))
        assertEquals("salamander", hy2.getJSONObject("obfs").getString("type"))
        assertEquals(50, hy2.getInt("up_mbps"))
        assertTrue(hy2.getJSONObject("tls").getBoolean("enabled"))
        val hy = outbound(server(OutboundProtocol.HYSTERIA).copy(authStr = "a", obfsPassword = "ob"))
        assertEquals("hysteria", hy.getString("type"))
        assertEquals("ob", hy.getString("obfs"))
        // disableSni becomes tls.disable_sni.
        val tuic = outbound(server(OutboundProtocol.TUIC).copy(uuid = "u", password = "p", congestionControl = "bbr", disableSni = true))
        assertEquals("bbr", tuic.getString("congestion_control"))
        assertTrue(tuic.getJSONObject("tls").getBoolean("disable_sni"))
    }

    @Test
    fun anytlsAndShadowtls() {
        val anytls = outbound(server(OutboundProtocol.ANYTLS).copy(password = "pw", sni = "s.example", fingerprint = "firefox"))
        // The fingerprint is nested under tls.utls.fingerprint.
        assertEquals("firefox", anytls.getJSONObject("tls").getJSONObject("utls").getString("fingerprint"))
        // ShadowTLS carries its version as a number and also gets a tls block.
        val shadowtls = outbound(server(OutboundProtocol.SHADOWTLS).copy(password = "pw", shadowtlsVersion = 3))
        assertEquals(3, shadowtls.getInt("version"))
        assertTrue(shadowtls.has("tls"))
    }

    @Test
    fun wireguardPeer() {
        // The local address is a comma-and-space list and reserved a comma list; both come out as
        // JSON arrays, so address index 1 is the IPv6 entry and reserved index 2 is 3.
        val wg = outbound(server(OutboundProtocol.WIREGUARD).copy(wireguardPrivateKey = "priv", wireguardPeerPublicKey = "pub",
            wireguardLocalAddress = "10.0.0.2/32, fd00::2/128", wireguardReserved = "1,2,3", wireguardMtu = 1280))
        assertEquals("wireguard", wg.getString("type"))
        assertEquals("pub", wg.getString("peer_public_key"))
        assertEquals("fd00::2/128", wg.getJSONArray("local_address").getString(1))
        assertEquals(3, wg.getJSONArray("reserved").getInt(2))
        // No pre_shared_key is written when none is given.
        assertFalse(wg.has("pre_shared_key"))
    }
}
