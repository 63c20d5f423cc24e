package com.norviro.app.data.model

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerShareUrlTest {
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)

    @Test
    fun vlessRealityAndTrojan() {
        val vless = Server.fromShareUrl("vless://uuid-1@example.com:443?type=tcp&pbk=KEY&sid=ab&sni=sni.example#%F0%9F%87%A9%F0%9F%87%AA%20Berlin")!!
        assertEquals(OutboundProtocol.VLESS, vless.protocol)
        assertEquals(SecurityType.REALITY, vless.security)
        assertEquals("xtls-rprx-vision", vless.flow)
        assertEquals("KEY", vless.publicKey)
        assertEquals("DE", vless.countryCode)
        assertEquals("vless|example.com:443:uuid-1", vless.id)
        assertNull(Server.fromShareUrl("vless://example.com:443"))
        assertEquals("example.com", Server.fromShareUrl("vless://uuid-1@example.com:443?type=tcp#me@home")!!.address)

        val trojan = Server.fromShareUrl("trojan://secret@t.example:8443?type=ws&path=%2Fws&host=cdn.example#T")!!
        assertEquals(SecurityType.TLS, trojan.security)
        assertEquals(TransportType.WS, trojan.network)
        assertEquals("/ws", trojan.path)
        assertEquals("cdn.example", trojan.host)
        assertNull(Server.fromShareUrl("trojan://t.example"))
    }

    @Test
    fun vmessJson() {
        val json = """{"add":"v.example","port":"10086","id":"uuid-2","aid":"0","net":"grpc","path":"/svc","tls":"tls","ps":"VM"}"""
        val vmess = Server.fromShareUrl("vmess://" + b64(json))!!
        assertEquals(10086, vmess.port)
        assertEquals(TransportType.GRPC, vmess.network)
        assertEquals("svc", vmess.serviceName)
        assertEquals(SecurityType.TLS, vmess.security)
        assertNull(Server.fromShareUrl("vmess://" + b64("""{"add":"v.example","port":"0","id":"x"}""")))
        // The standard base64 alphabet, here with a '+' and a '/'.
        val standard = Base64.encodeToString("""{"add":"v.example","port":"443","id":"uuid-2","net":"ws","path":"/ws?ed=2048","ps":"🇩🇪 Germany"}""".toByteArray(), Base64.NO_WRAP)
        assertEquals(TransportType.WS, Server.fromShareUrl("vmess://$standard")!!.network)
    }

    @Test
    fun shadowsocksBothLayoutsAndPluginSlash() {
        val plain = Server.fromShareUrl("ss://" + b64("aes-256-gcm:pa:ss") + "@s.example:8388#SS")!!
        assertEquals("aes-256-gcm", plain.method)
        assertEquals("pa:ss", plain.password)
        val whole = Server.fromShareUrl("ss://" + b64("chacha20-ietf-poly1305:pw@w.example:1234"))!!
        assertEquals("w.example", whole.address)
        assertEquals(1234, whole.port)
        val plugin = Server.fromShareUrl("ss://" + b64("aes-128-gcm:pw") + "@p.example:8388/?plugin=obfs-local#P")!!
        assertEquals(8388, plugin.port)
        assertNull(Server.fromShareUrl("ss://" + b64("nocolon") + "@s.example:8388"))
        // The standard base64 alphabet ('+', '/') is read too.
        val standard = { text: String -> Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP) }
        assertEquals("k?>>", Server.fromShareUrl("ss://" + standard("aes-256-gcm:k?>>") + "@s.example:8388")!!.password)
        assertEquals("s.example", Server.fromShareUrl("ss://" + standard("aes-256-gcm:k?>>@s.example:8388"))!!.address)
        // Shadowsocks 2022: plain, percent-encoded userinfo.
        val plainUserInfo = Server.fromShareUrl("ss://2022-blake3-aes-128-gcm:5mOQSa20Kt6ay2LXruBoHQ%3D%3D@example.com:443/#name")!!
        assertEquals("2022-blake3-aes-128-gcm", plainUserInfo.method)
        assertEquals("5mOQSa20Kt6ay2LXruBoHQ==", plainUserInfo.password)
    }

    @Test
    fun socksAndHttpProxies() {
        val socks = Server.fromShareUrl("socks5://user:pass@1.2.3.4:1080#S")!!
        assertEquals(OutboundProtocol.SOCKS, socks.protocol)
        assertEquals("user", socks.uuid)
        assertEquals("pass", socks.password)
        assertNull(Server.fromShareUrl("socks://1.2.3.4"))

        val https = Server.fromShareUrl("https://u:p@h.example:443?sni=s.example")!!
        assertEquals(SecurityType.TLS, https.security)
        assertEquals("s.example", https.sni)
        assertNull(Server.fromShareUrl("http://h.example:port"))
        assertEquals(8080, Server.fromShareUrl("http://u:p@h.example:8080/")!!.port)
    }

    @Test
    fun quicFamilies() {
        val hy2 = Server.fromShareUrl("hy2://pw@h2.example:443?obfs=salamander&obfs-password=o&up=50#H")!!
        assertEquals(OutboundProtocol.HYSTERIA2, hy2.protocol)
        assertEquals("salamander", hy2.obfsType)
        assertEquals(50, hy2.uploadMbps)
        assertEquals("h3", hy2.alpn)
        assertNull(Server.fromShareUrl("hysteria2://h2.example:443"))

        val hy = Server.fromShareUrl("hysteria://h.example:36712?auth=a1&upmbps=10&downmbps=40#H1")!!
        assertEquals("a1", hy.authStr)
        assertEquals(40, hy.downloadMbps)
        assertNull(Server.fromShareUrl("hy://h.example:notaport"))

        val tuic = Server.fromShareUrl("tuic://uuid-3:pw@t.example:443?congestion_control=cubic&sni=t.example#T")!!
        assertEquals("uuid-3", tuic.uuid)
        assertEquals("cubic", tuic.congestionControl)
        assertEquals("native", tuic.udpRelayMode)
        assertNull(Server.fromShareUrl("tuic://t.example:443"))
    }

    @Test
    fun tlsAndWireguardFamilies() {
        val anytls = Server.fromShareUrl("anytls://pw@a.example:443?peer=p.example")!!
        assertEquals("p.example", anytls.sni)
        assertNull(Server.fromShareUrl("anytls://a.example:443"))

        val shadowtls = Server.fromShareUrl("shadowtls://pw@st.example:443?sni=x.example")!!
        assertEquals(3, shadowtls.shadowtlsVersion)
        assertNull(Server.fromShareUrl("shadowtls://st.example:443"))

        val wg = Server.fromShareUrl("wg://PRIV@w.example:51820?publickey=PUBKEY123&mtu=1280#W")!!
        assertEquals("PRIV", wg.wireguardPrivateKey)
        assertEquals("10.0.0.2/32", wg.wireguardLocalAddress)
        assertEquals(1280, wg.wireguardMtu)
        assertNull(Server.fromShareUrl("wireguard://PRIV@w.example:51820"))
        assertEquals("PRIV", Server.fromShareUrl("wg://w.example:51820?privatekey=PRIV&publickey=PUBKEY123#W")!!.wireguardPrivateKey)

        assertNull(Server.fromShareUrl("ftp://nothing"))
    }
}
