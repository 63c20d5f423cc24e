package app.subscription2

import android.util.Base64
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.norviro.app.data.model.OutboundProtocol
import com.norviro.app.data.model.SecurityType
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.ServerJsonCodec
import com.norviro.app.data.model.Subscription
import com.norviro.app.data.model.SubscriptionResult
import com.norviro.app.data.model.SubscriptionStatus
import com.norviro.app.data.model.TransportType
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import app.prefs.AppPreferences
import app.prefs.dataStore

/**
 * Shared tag for every log call in this class, so filtering logcat on it shows response dumps and
 * fetch failures together.
 */
private const val TAG = "SubscriptionDebug"

/**
 * Fetches a subscription over OkHttp and turns its body into Server objects. It saves servers,
 * traffic, expiry, status and vendor to the preferences DataStore in one edit. loadStoredServers
 * reads the cached server list back, and every failure path uses it so callers still get the last
 * successfully stored list.
 */
class SubscriptionRepository(
    private val storage: AppPreferences,
    private val scope: CoroutineScope,
    private val httpClient: OkHttpClient
) {
    /**
     * Builds the user-facing text stored next to the status and copied into Subscription. The
     * messages say, in Russian, that traffic ran out, that the term expired, or that the provider
     * disabled the subscription; ACTIVE gives an empty string. The `when` has no else branch, so a
     * new SubscriptionStatus constant will not compile here until it gets a message.
     */
    private fun statusMessage(status: SubscriptionStatus): String = when (status) {
        SubscriptionStatus.OUT_OF_TRAFFIC -> "Закончился трафик. Пополните подписку у провайдера."
        SubscriptionStatus.EXPIRED -> "Срок подписки истёк. Продлите её у провайдера, чтобы продолжить пользоваться VPN."
        SubscriptionStatus.DISABLED -> "Подписка отключена провайдером. Свяжитесь с поддержкой."
        SubscriptionStatus.ACTIVE -> ""
    }

    // Стабильный идентификатор установки: генерируется один раз и сохраняется в AppPreferences.
    // 20 цифр из SecureRandom, первая цифра не ноль.
    suspend fun getOrCreateInstallId(): String {
        // Takes the current stored value once; a null or blank value means no id exists yet and
        // one is generated below.
        val existing = storage.installIdFlow.first() as String?
        if (!existing.isNullOrBlank()) return existing
        // Example of the result: a first draw of 4 gives a leading '5', followed by 19 digits each
        // drawn from 0..9.
        val rng = SecureRandom()
        val id = buildString(20) {
            append(1 + rng.nextInt(9))
            repeat(19) { append(rng.nextInt(10)) }
        }
        // Writes the new id under happInstallIdKey in the app DataStore before returning it, so it
        // is stored by the time the caller uses it.
        storage.appContext.dataStore.edit { it[AppPreferences.happInstallIdKey] = id }
        return id
    }

    /**
     * Reads the cached JSON once; a blank string means nothing was cached and returns an empty
     * list without calling the codec.
     */
    suspend fun loadStoredServers(): List<Server> {
        val json = storage.cachedServersFlow.first() as String
        return if (json.isBlank()) emptyList() else ServerJsonCodec.decode(json)
    }

    /**
     * Calling with no argument refetches the stored subscription URL.
     */
    suspend fun refresh(url: String? = null): SubscriptionResult = refreshSubscription(url)

    /**
     * Same as refresh, but the caller must pass the URL explicitly.
     */
    suspend fun fetchSubscription(url: String): SubscriptionResult = refreshSubscription(url)

    /**
     * Fetches the subscription at [url] (null: the stored subscription_url), stores its servers,
     * traffic, expiry and status, and returns them. On failure the stored servers come back in
     * the Error; a 404 or 410 means the provider no longer knows this subscription.
     */
    suspend fun refreshSubscription(url: String?): SubscriptionResult = withContext(Dispatchers.IO) {
        // An explicit url, even a blank one, wins over the stored one. A blank target returns
        // "subscription link not set" with the cached servers and makes no network call.
        val target = url ?: (storage.subscriptionUrlFlow.first() as String)
        if (target.isBlank()) {
            return@withContext SubscriptionResult.Error("Ссылка подписки не задана", loadStoredServers())
        }
        try {
            // Sends the install id as X-HWID, so the first fetch also creates and stores that id.
            // A malformed URL makes the builder throw, and the catch below turns that into an
            // Error carrying the cached servers.
            val request = Request.Builder().url(target).header("X-HWID", getOrCreateInstallId()).build()
            // execute() blocks, which is why the method runs on Dispatchers.IO. `use` closes the
            // response on every exit, including the early Error returns inside the block.
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Runs before the status check, so failing responses are dumped too.
                logResponse(response, body)
                if (!response.isSuccessful) {
                    // Only 404 and 410 set isSubscriptionLost. Any other non-2xx code, for example
                    // 500, gives "subscription server error: HTTP 500" with the flag left false.
                    val lost = response.code == 404 || response.code == 410
                    val message = if (lost) "Подписка не найдена у провайдера" else "Ошибка сервера подписки: HTTP ${response.code}"
                    return@withContext SubscriptionResult.Error(message, loadStoredServers(), isSubscriptionLost = lost)
                }
                // parseServers tries JSON, then share-URL lines, then Base64, and returns the
                // first non-empty result.
                val servers = parseServers(body)
                // An empty result is reported as "no servers in subscription" and nothing is
                // written, so the cache keeps the previous list.
                if (servers.isEmpty()) {
                    return@withContext SubscriptionResult.Error("В подписке нет серверов", loadStoredServers())
                }
                // A missing header gives zeros for used, total and expire, and those zeros are
                // what gets stored.
                val traffic = parseTrafficInfo(response.header("subscription-userinfo"))
                // Falls back to ACTIVE whenever fromHeader returns null.
                val status = SubscriptionStatus.fromHeader(response.header("subscription-status")) ?: SubscriptionStatus.ACTIVE
                val vendor = response.header("profile-title").orEmpty().trim()
                // Interval in whole hours. A non-numeric value such as "12h" gives null, which
                // leaves the stored interval untouched.
                val headerInterval = response.header("profile-update-interval")?.trim()?.toLongOrNull()
                val now = System.currentTimeMillis()
                // Captured by the edit lambda and reassigned inside it. It stays 24 only when
                // neither the header nor the stored preference has a value.
                var interval = 24L
                // All fields are written in a single DataStore edit, so readers never see servers
                // from one fetch with traffic from another.
                storage.appContext.dataStore.edit {
                    it[AppPreferences.cachedServersKey] = ServerJsonCodec.encode(servers)
                    it[AppPreferences.usedBytesKey] = traffic.used
                    it[AppPreferences.totalBytesKey] = traffic.total
                    it[AppPreferences.expireAtKey] = traffic.expire
                    it[AppPreferences.subscriptionStatusKey] = status.name
                    it[AppPreferences.subscriptionMessageKey] = statusMessage(status)
                    it[AppPreferences.vendorIdKey] = vendor
                    // The header value is written before the read-back below, so it is picked up
                    // at once.
                    headerInterval?.let { hours -> it[AppPreferences.updateIntervalHoursKey] = hours }
                    // Example: header "6" gives 6. With no header and 12 already stored, it gives
                    // 12. With neither, it stays 24.
                    interval = it[AppPreferences.updateIntervalHoursKey] ?: interval
                    // Stored in seconds, while the returned Subscription gets `now` in
                    // milliseconds; now = 5_000_123 ms stores 5000.
                    it[AppPreferences.lastFetchAtKey] = now / 1000
                    // The URL is saved only after a successful parse with at least one server, so
                    // an explicit url that fails never replaces the stored one.
                    it[AppPreferences.subscriptionUrlKey] = target
                }
                // The status message is computed again for the result; it is the same text just
                // stored.
                SubscriptionResult.Success(
                    Subscription(target, servers, vendor, interval, now, traffic.used, traffic.total, traffic.expire, status, statusMessage(status))
                )
            }
        } catch (e: Exception) {
            // Any exception from the network, the parsers or the DataStore edit ends here and is
            // logged with its stack trace.
            Log.w(TAG, "Subscription fetch failed", e)
            // When the exception has no message, the simple class name is shown instead, for
            // example "UnknownHostException".
            SubscriptionResult.Error(e.message ?: e.javaClass.simpleName, loadStoredServers())
        }
    }

    // Отладочный вывод ответа подписки: статус, заголовки, определённый формат и тело.
    private fun logResponse(response: Response, body: String) {
        // Dumps the status line, every header, a guessed body format and the whole body at INFO
        // level. The guessed format is only for the log; parseServers does its own detection.
        Log.i(TAG, "=========== RESPONSE ===========")
        Log.i(TAG, "Code: ${response.code} ${response.message}")
        Log.i(TAG, "Protocol: ${response.protocol}")
        // OkHttp Headers iterate as name/value pairs, so a repeated header is logged once per
        // value.
        for ((name, value) in response.headers) {
            Log.i(TAG, "Header: $name: $value")
        }
        // A missing Content-Type is logged as an empty quoted string.
        val contentType = response.header("Content-Type") ?: ""
        Log.i(TAG, "Body length: ${body.length} chars, content-type: '$contentType'")
        val trimmed = body.trim()
        // The checks run in order: HTML is recognised before JSON, and the scheme list only looks
        // at the start of the trimmed body.
        val format = when {
            trimmed.isEmpty() -> "EMPTY"
            trimmed.startsWith("<!DOCTYPE") || trimmed.startsWith("<html", ignoreCase = true) -> "HTML"
            trimmed.startsWith("{") || trimmed.startsWith("[") -> "JSON"
            // Only the first line counts here. A list whose first line uses another scheme falls
            // through to BASE64 or UNKNOWN.
            trimmed.startsWith("vless://") || trimmed.startsWith("vmess://") ||
                trimmed.startsWith("trojan://") || trimmed.startsWith("ss://") ||
                trimmed.startsWith("hysteria2://") || trimmed.startsWith("hy2://") ||
                trimmed.startsWith("hysteria://") || trimmed.startsWith("tuic://") -> "PLAIN_URLS"
            // The character class has no whitespace, so a Base64 body broken into several lines is
            // labelled UNKNOWN and logged raw.
            Regex("^[A-Za-z0-9+/=]+$").matches(trimmed) -> "BASE64"
            else -> "UNKNOWN"
        }
        Log.i(TAG, "Detected body format: $format")
        if (format == "BASE64") {
            try {
                // Decoded only for display. A decode failure is logged as a warning and has no
                // effect on parsing.
                val decoded = String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8)
                Log.i(TAG, "--- DECODED BASE64 (${decoded.length} chars) ---")
                logChunked(decoded)
            } catch (e: Exception) {
                Log.w(TAG, "Base64 decode failed: ${e.message}")
            }
        } else {
            Log.i(TAG, "--- BODY ---")
            // Non-Base64 bodies are logged untrimmed, in the chunks produced by logChunked.
            logChunked(body)
        }
        Log.i(TAG, "=========== END ===========")
    }

    /**
     * Public entry point for all body formats. It tries JSON, then one share URL per line, then
     * the whole body as Base64, and returns the first non-empty list.
     */
    fun parseServers(body: String): List<Server> {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return emptyList()

        // Приоритет 1: JSON (массив или объект с массивом серверов).
        if (trimmed[0] == '[' || trimmed[0] == '{') {
            // runCatching swallows JSON syntax errors. An empty JSON result also falls through, so
            // a JSON body with no recognised servers is then tried as lines and as Base64.
            runCatching { parseJsonServers(trimmed) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
        }

        // Приоритет 2: построчные URL.
        val fromLines = trimmed.lines().mapNotNull { line ->
            val url = line.trim()
            if (url.isEmpty()) null else Server.fromShareUrl(url)
        }
        // A single valid URL line is enough to skip the Base64 attempt.
        if (fromLines.isNotEmpty()) return fromLines

        // Приоритет 3: весь body как один Base64.
        return try {
            // Bad Base64 throws and lands in the catch, which gives an empty list;
            // refreshSubscription reports that as "no servers".
            val decoded = String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8)
            // The decoded text is read line by line with the same rule as plain URL lines.
            decoded.lines().mapNotNull { line ->
                val url = line.trim()
                if (url.isEmpty()) null else Server.fromShareUrl(url)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Разбирает строку вида "upload=..; download=..; total=..; expire=..".
    private fun parseTrafficInfo(header: String?): SubscriptionTraffic {
        // A null or blank header gives all zeros.
        if (header.isNullOrBlank()) return SubscriptionTraffic(0L, 0L, 0L)
        // Splits on ';' and cuts each part at its first '='. Parts with no '=', with '=' first, or
        // with a non-numeric value are skipped.
        val kv = header.split(';')
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                if (idx <= 0) return@mapNotNull null
                // Keys are trimmed and lowercased, so " Upload=10" counts as upload. With
                // duplicate keys, toMap keeps the last one.
                val key = part.substring(0, idx).trim().lowercase()
                val value = part.substring(idx + 1).trim().toLongOrNull() ?: return@mapNotNull null
                key to value
            }
            .toMap()
        val upload = kv["upload"] ?: 0L
        val download = kv["download"] ?: 0L
        val total = kv["total"] ?: 0L
        val expire = kv["expire"] ?: 0L
        // Used traffic is upload plus download. Example: "upload=100; download=400; total=1000;
        // expire=0" gives used 500, total 1000, expire 0.
        return SubscriptionTraffic(upload + download, total, expire)
    }

    /**
     * Returns the value of the first key that holds a number or a numeric string, and 0 when none
     * does. A non-numeric string or a JSON null is skipped rather than ending the search. Example:
     * {"up_mbps":"x","up":20} gives 20, and a double such as 12.7 becomes 12.
     */
    private fun JSONObject.firstIntOf(vararg keys: String): Int {
        for (k in keys) {
            val v = opt(k) ?: continue
            val num = when (v) {
                is Number -> v.toInt()
                is String -> v.toIntOrNull() ?: continue
                else -> continue
            }
            return num
        }
        return 0
    }

    /**
     * Splits the text into 3500-character slices so each logcat entry stays under the per-message
     * length limit. An 8000-character text logs 0–3500, 3500–7000 and 7000–8000; an empty text
     * logs nothing.
     */
    private fun logChunked(text: String) {
        var start = 0
        while (start < text.length) {
            val end = minOf(start + 3500, text.length)
            Log.i(TAG, text.substring(start, end))
            start = end
        }
    }

    /**
     * Reads a top-level array, or an object holding the array under one of five keys. Each element
     * can be a share-URL string, an object carrying a share URL, a full config with an outbounds
     * array, or a flat server object passed to parseServerJson. Output order follows the array,
     * and nothing here removes duplicates.
     */
    private fun parseJsonServers(body: String): List<Server> {
        // optString returns "" for a missing key, so this lambda makes a missing field and a blank
        // one both null.
        val nonEmpty: (String?) -> String? = { str -> if (str.isNullOrBlank()) null else str }

        // Keys are tried in order and the first array present wins even when it is empty, so
        // {"servers": []} returns no servers without looking at "data". A root that is neither an
        // object nor an array also gives an empty list.
        val arr = when (val root = JSONTokener(body).nextValue()) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("servers")
                ?: root.optJSONArray("data")
                ?: root.optJSONArray("configs")
                ?: root.optJSONArray("proxies")
                ?: root.optJSONArray("outbounds")
                ?: return emptyList()
            else -> return emptyList()
        }

        val servers = mutableListOf<Server>()
        for (i in 0 until arr.length()) {
            // A JSON null element is neither String nor JSONObject, so the `when` below ignores
            // it.
            val item = arr.opt(i) ?: continue
            when (item) {
                is String -> {
                    val url = item.trim()
                    // A string that fromShareUrl rejects is dropped silently.
                    Server.fromShareUrl(url)?.let(servers::add)
                }
                is JSONObject -> {
                    // The first non-blank key wins. Once one is found, the element is judged only
                    // by that URL: if fromShareUrl rejects it, the element is dropped and
                    // outbounds are not tried.
                    val shareUrl = listOf("link", "url", "uri", "config", "share_url")
                        .firstNotNullOfOrNull { key -> nonEmpty(item.optString(key)) }
                    if (shareUrl != null) {
                        Server.fromShareUrl(shareUrl.trim())?.let(servers::add)
                    } else {
                        val outbounds = item.optJSONArray("outbounds")
                        // At most one of these two is set, because the protocol branches below
                        // exclude each other.
                        var parsedWg: Server? = null
                        var parsedAnyOutbound: Server? = null

                        if (outbounds != null && outbounds.length() > 0) {
                            // Поиск основного аутбаунда: сначала tag == "proxy", затем первый
                            // аутбаунд, чей протокол не является системным (freedom/blackhole/dns).
                            var proxyObj: JSONObject? = null
                            // First pass: the outbound tagged "proxy" wins wherever it sits in the
                            // array; non-object entries are skipped.
                            for (j in 0 until outbounds.length()) {
                                val o = outbounds.optJSONObject(j) ?: continue
                                if (o.optString("tag") == "proxy") { proxyObj = o; break }
                            }
                            if (proxyObj == null) {
                                // Second pass, used only when no "proxy" tag exists. Example:
                                // [freedom, dns, vless] picks the vless entry, and an entry with a
                                // blank protocol is never chosen.
                                for (j in 0 until outbounds.length()) {
                                    val o = outbounds.optJSONObject(j) ?: continue
                                    val protoCheck = o.optString("protocol").lowercase()
                                    if (protoCheck.isNotBlank() &&
                                        protoCheck !in setOf("freedom", "blackhole", "dns")) {
                                        proxyObj = o; break
                                    }
                                }
                            }

                            if (proxyObj != null) {
                                // The display name comes from the enclosing config (remarks, then
                                // tag), not from the chosen outbound.
                                val proxyName = item.optString("remarks").ifBlank { item.optString("tag") }
                                // Lowercased, so "VLESS" and "vless" take the same branch.
                                val protocol = proxyObj.optString("protocol").lowercase()
                                // Empty objects stand in for missing settings and streamSettings,
                                // so the lookups below return defaults instead of needing null
                                // checks.
                                val settings = proxyObj.optJSONObject("settings") ?: JSONObject()
                                val stream = proxyObj.optJSONObject("streamSettings") ?: JSONObject()

                                if (protocol == "wireguard") {
                                    // Only the first peer is used; any further peers are ignored.
                                    val peer = settings.optJSONArray("peers")?.optJSONObject(0)

                                    if (peer != null) {
                                        val endpoint = peer.optString("endpoint")
                                        // Splits at the last colon so a bracketed IPv6 endpoint
                                        // works: "[::1]:51820" gives host "::1" and port 51820. An
                                        // endpoint with no colon gives a null port, and no server
                                        // is built.
                                        val host = endpoint.substringBeforeLast(":").trim('[', ']')
                                        val port = endpoint.substringAfterLast(":", "").toIntOrNull()

                                        if (host.isNotBlank() && port != null) {
                                            // Both keys are required. If either is missing,
                                            // neither result is set and the item falls through to
                                            // parseServerJson.
                                            val secretKey = nonEmpty(settings.optString("secretKey"))
                                            val x25519Public = nonEmpty(peer.optString("publicKey"))

                                            if (secretKey != null && x25519Public != null) {
                                                // Стабильный ID, не зависящий от имени
                                                val uniqueId = "wg|$host:$port:${x25519Public.take(8)}"
                                                val preSharedKey = peer.optString("preSharedKey")
                                                val addresses = settings.optJSONArray("address")
                                                    ?.toList()?.joinToString(",").orEmpty()
                                                    .ifBlank { "10.0.0.2/32" }

                                                parsedWg = Server(
                                                    id = uniqueId,
                                                    remarks = proxyName,
                                                    protocol = OutboundProtocol.WIREGUARD,
                                                    address = host,
                                                    port = port,
                                                    wireguardPrivateKey = secretKey,
                                                    wireguardPeerPublicKey = x25519Public,
                                                    wireguardPresharedKey = preSharedKey,
                                                    wireguardLocalAddress = addresses,
                                                    wireguardMtu = settings.optInt("mtu", 0),
                                                    wireguardKeepalive = peer.optInt("keepAlive", 0),
                                                    countryCode = Server.extractCountryCode(proxyName),
                                                )
                                            }
                                        }
                                    }
                                } else if (protocol == "shadowsocks" || protocol == "ss") {
                                    // Структура: settings.servers[0].{address, port, method, password}
                                    val ssObj = settings.optJSONArray("servers")?.optJSONObject(0)
                                    if (ssObj != null) {
                                        val host = nonEmpty(ssObj.optString("address"))
                                        // A port of 0 or a missing port becomes null, which blocks
                                        // the server from being built.
                                        val port = ssObj.optInt("port", 0).takeIf { it > 0 }
                                        val password = nonEmpty(ssObj.optString("password"))
                                        if (host != null && port != null && password != null) {
                                            // A blank method defaults to chacha20-ietf-poly1305.
                                            val method = ssObj.optString("method")
                                                .ifBlank { "chacha20-ietf-poly1305" }
                                            parsedAnyOutbound = Server(
                                                id = "ss|$host:$port:$password",
                                                remarks = proxyName,
                                                protocol = OutboundProtocol.SHADOWSOCKS,
                                                address = host,
                                                port = port,
                                                password = password,
                                                method = method,
                                                countryCode = Server.extractCountryCode(proxyName),
                                            )
                                        }
                                    }
                                } else if (protocol == "trojan") {
                                // Структура: settings.servers[0].{address, port, password, flow}
                                // streamSettings.{network, security, tlsSettings.serverName}
                                val trojanObj = settings.optJSONArray("servers")?.optJSONObject(0)
                                if (trojanObj != null) {
                                    val host = nonEmpty(trojanObj.optString("address"))
                                    val port = trojanObj.optInt("port", 0).takeIf { it > 0 }
                                    val password = nonEmpty(trojanObj.optString("password"))
                                    if (host != null && port != null && password != null) {
                                        val flow = trojanObj.optString("flow")
                                        val network = TransportType.fromWire(stream.optString("network"))
                                        // When streamSettings has no security value, "tls" is
                                        // assumed; the vless and vmess branches pass a blank value
                                        // through as it is.
                                        val security = SecurityType.fromWire(
                                            stream.optString("security").ifBlank { "tls" })
                                        val tlsObj = stream.optJSONObject("tlsSettings")
                                        // SNI is empty when tlsSettings is absent.
                                        val sni = tlsObj?.optString("serverName").orEmpty()
                                        val uniqueId = "trojan|$host:$port:$password"
                                        val allowInsecure = tlsObj?.optBoolean("allowInsecure", false) ?: false
                                        parsedAnyOutbound = Server(
                                            id = uniqueId,
                                            remarks = proxyName,
                                            protocol = OutboundProtocol.TROJAN,
                                            address = host,
                                            port = port,
                                            password = password,
                                            network = network,
                                            security = security,
                                            flow = flow,
                                            sni = sni,
                                            allowInsecure = allowInsecure,
                                            countryCode = Server.extractCountryCode(proxyName),
                                        )
                                    }
                                }
                            } else if (protocol == "hysteria2") {
                                    // Структура: settings.{address или server, port или server_port, password}
                                    //            streamSettings.tlsSettings.{serverName, alpn[], fingerprint, allowInsecure}
                                    //            streamSettings.hysteriaSettings.auth
                                    val host = settings.optString("address").takeIf { it.isNotBlank() }
                                        ?: settings.optString("server").takeIf { it.isNotBlank() }
                                    val port = settings.optInt("port", 0).takeIf { it > 0 }
                                        ?: settings.optInt("server_port", 0).takeIf { it > 0 }
                                    // The password is not required here, unlike trojan; it may end
                                    // up empty.
                                    if (host != null && port != null) {
                                        // password из settings; если пусто — из hysteriaSettings.auth
                                        val password = settings.optString("password").orEmpty().ifBlank {
                                            stream.optJSONObject("hysteriaSettings")?.optString("auth").orEmpty()
                                        }
                                        val tlsObj = stream.optJSONObject("tlsSettings")
                                        val sni = tlsObj?.optString("serverName").orEmpty()
                                        val alpnArr = tlsObj?.optJSONArray("alpn")
                                        // The alpn list is joined with commas, for example
                                        // ["h3","h2"] gives "h3,h2". It becomes "h3" when the list
                                        // is absent or joins to blank.
                                        val alpn = if (tlsObj != null && alpnArr != null) {
                                            alpnArr.toList().joinToString(",")
                                        } else ""
                                        val alpnResolved = alpn.ifBlank { "h3" }
                                        val fingerprint = tlsObj?.optString("fingerprint").orEmpty()
                                        val allowInsecure = tlsObj?.optBoolean("allowInsecure", false) ?: false
                                        // Uses only the first 8 characters of the password; a
                                        // blank password gives an id ending in "host:port:".
                                        val uniqueId = "hy2|$host:$port:${password.take(8)}"
                                        parsedAnyOutbound = Server(
                                            id = uniqueId,
                                            remarks = proxyName,
                                            protocol = OutboundProtocol.HYSTERIA2,
                                            address = host,
                                            port = port,
                                            password = password,
                                            sni = sni,
                                            alpn = alpnResolved,
                                            fingerprint = fingerprint,
                                            allowInsecure = allowInsecure,
                                            countryCode = Server.extractCountryCode(proxyName),
                                        )
                                    }
                                } else if (protocol == "hysteria") {
                                    // Формат аналогичен hysteria2, но:
                                    //   - auth берётся из hysteriaSettings.{auth, auth_str, password}
                                    //   - obfs опционален
                                    val host = settings.optString("address").takeIf { it.isNotBlank() }
                                    val port = settings.optInt("port", 0).takeIf { it > 0 }
                                    if (host != null && port != null) {
                                        val hysteriaSettings = stream.optJSONObject("hysteriaSettings")
                                        // Версия: settings.version, иначе hysteriaSettings.version, иначе 1.
                                        val version = settings.optInt(
                                            "version",
                                            hysteriaSettings?.optInt("version", 1) ?: 1
                                        )
                                        // The auth value is taken from auth, then auth_str, then
                                        // password, all inside hysteriaSettings.
                                        val authStr = hysteriaSettings?.optString("auth").orEmpty()
                                            .ifBlank { hysteriaSettings?.optString("auth_str").orEmpty() }
                                            .ifBlank { hysteriaSettings?.optString("password").orEmpty() }
                                        val tlsObj = stream.optJSONObject("tlsSettings")
                                        val sni = tlsObj?.optString("serverName").orEmpty()
                                        val fingerprint = tlsObj?.optString("fingerprint").orEmpty()
                                        val alpnArr = tlsObj?.optJSONArray("alpn")
                                        val alpn = if (tlsObj != null && alpnArr != null) {
                                            alpnArr.toList().joinToString(",")
                                        } else ""
                                        val alpnResolved = alpn.ifBlank { "h3" }
                                        val allowInsecure = tlsObj?.optBoolean("allowInsecure", false) ?: false
                                        // obfs is read from settings; type and password are empty
                                        // when it is absent.
                                        val obfsObj = settings.optJSONObject("obfs")
                                        val awgType = obfsObj?.optString("type").orEmpty()
                                        val awgPassword = obfsObj?.optString("password").orEmpty()
                                        // При version >= 2 это фактически hysteria2.
                                        val resolvedProtocol = if (version >= 2) OutboundProtocol.HYSTERIA2 else OutboundProtocol.HYSTERIA
                                        // The prefix comes from the resolved protocol, so the same
                                        // endpoint parsed as version 1 or 2 gets different ids.
                                        val uniqueId = "${resolvedProtocol.wire}|$host:$port:${authStr.take(8)}"
                                        parsedAnyOutbound = Server(
                                            id = uniqueId,
                                            remarks = proxyName,
                                            protocol = resolvedProtocol,
                                            address = host,
                                            port = port,
                                            authStr = if (resolvedProtocol == OutboundProtocol.HYSTERIA) authStr else "",
                                            password = if (resolvedProtocol == OutboundProtocol.HYSTERIA2) authStr else "",
                                            sni = sni,
                                            alpn = alpnResolved,
                                            fingerprint = fingerprint,
                                            allowInsecure = allowInsecure,
                                            obfsType = awgType,
                                            obfsPassword = awgPassword,
                                            countryCode = Server.extractCountryCode(proxyName),
                                        )
                                    }
                                } else if (protocol == "vless") {
                                    // Only the first vnext entry and its first user are read; both
                                    // must exist.
                                    val vnext = settings.optJSONArray("vnext")?.optJSONObject(0)
                                    val user = vnext?.optJSONArray("users")?.optJSONObject(0)
                                    if (vnext != null && user != null) {
                                        val host = nonEmpty(vnext.optString("address"))
                                        val port = vnext.optInt("port", 0).takeIf { it > 0 }
                                        val uuid = nonEmpty(user.optString("id"))
                                        if (host != null && port != null && uuid != null) {
                                            val transport = TransportType.fromWire(stream.optString("network"))
                                            // Security is passed as it stands; a blank value goes
                                            // to fromWire unchanged.
                                            val security = SecurityType.fromWire(stream.optString("security"))
                                            val realityObj = stream.optJSONObject("realitySettings")
                                            val tlsObj = stream.optJSONObject("tlsSettings")
                                            val grpcObj = stream.optJSONObject("grpcSettings")
                                            val wsObj = stream.optJSONObject("wsSettings")

                                            // SNI and fingerprint prefer realitySettings and fall
                                            // back to tlsSettings. publicKey and shortId come only
                                            // from realitySettings.
                                            val sni = realityObj?.optString("serverName").orEmpty()
                                                .ifBlank { tlsObj?.optString("serverName").orEmpty() }
                                            val publicKey = realityObj?.optString("publicKey").orEmpty()
                                            val shortId = realityObj?.optString("shortId").orEmpty()
                                            val fingerprint = realityObj?.optString("fingerprint").orEmpty()
                                                .ifBlank { tlsObj?.optString("fingerprint").orEmpty() }
                                            // ALPN comes only from tlsSettings and stays empty
                                            // when absent, with no "h3" default here.
                                            val alpn = tlsObj?.optJSONArray("alpn")?.toList()?.joinToString(",").orEmpty()
                                            val grpcServiceName = grpcObj?.optString("serviceName").orEmpty()
                                            // True only for "multi", compared ignoring case; a
                                            // missing grpcSettings gives false.
                                            val grpcMode = grpcObj?.optString("mode").equals("multi", ignoreCase = true)
                                            val wsPath = wsObj?.optString("path").orEmpty()
                                            // The WebSocket host is read only from
                                            // wsSettings.headers.Host.
                                            val wsHost = wsObj?.optJSONObject("headers")?.optString("Host").orEmpty()
                                            val allowInsecure = tlsObj?.optBoolean("allowInsecure", false) ?: false

                                            parsedAnyOutbound = Server(
                                                id = "vless|$host:$port:$uuid",
                                                remarks = proxyName,
                                                protocol = OutboundProtocol.VLESS,
                                                address = host,
                                                port = port,
                                                uuid = uuid,
                                                network = transport,
                                                security = security,
                                                flow = user.optString("flow"),
                                                sni = sni,
                                                alpn = alpn,
                                                fingerprint = fingerprint,
                                                allowInsecure = allowInsecure,
                                                publicKey = publicKey,
                                                shortId = shortId,
                                                host = wsHost,
                                                path = wsPath,
                                                serviceName = grpcServiceName,
                                                grpcMultiMode = grpcMode,
                                                countryCode = Server.extractCountryCode(proxyName),
                                            )
                                        }
                                    }
                                } else if (protocol == "vmess") {
                                    // Same vnext/users layout as vless, but only network,
                                    // security, tlsSettings.serverName and allowInsecure are read
                                    // from the stream.
                                    val vnext = settings.optJSONArray("vnext")?.optJSONObject(0)
                                    val user = vnext?.optJSONArray("users")?.optJSONObject(0)
                                    if (vnext != null && user != null) {
                                        val host = nonEmpty(vnext.optString("address"))
                                        val port = vnext.optInt("port", 0).takeIf { it > 0 }
                                        val uuid = nonEmpty(user.optString("id"))
                                        if (host != null && port != null && uuid != null) {
                                            val transport = TransportType.fromWire(stream.optString("network"))
                                            val security = SecurityType.fromWire(stream.optString("security"))
                                            val tlsObj = stream.optJSONObject("tlsSettings")
                                            val sni = tlsObj?.optString("serverName").orEmpty()
                                            val allowInsecure = tlsObj?.optBoolean("allowInsecure", false) ?: false

                                            parsedAnyOutbound = Server(
                                                id = "vmess|$host:$port:$uuid",
                                                remarks = proxyName,
                                                protocol = OutboundProtocol.VMESS,
                                                address = host,
                                                port = port,
                                                uuid = uuid,
                                                alterId = user.optInt("alterId", 0),
                                                network = transport,
                                                security = security,
                                                sni = sni,
                                                allowInsecure = allowInsecure,
                                                countryCode = Server.extractCountryCode(proxyName),
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // A WireGuard result is checked first; `continue` skips the flat fallback
                        // for this element.
                        if (parsedWg != null) {
                            servers += parsedWg
                            continue
                        }
                        // An outbound that was found but lacked its required fields leaves both
                        // results null. In that case the item is parsed as a flat object below.
                        if (parsedAnyOutbound != null) {
                            servers += parsedAnyOutbound
                            continue
                        }
                        // Иначе разбираем элемент как плоский объект сервера
                        parseServerJson(item)?.let(servers::add)
                    }
                }
            }
        }
        // May contain several servers with the same id when the input repeats them.
        return servers
    }

    // Разбирает JSON-итем сервера. Возвращает null если обязательные поля отсутствуют.
    private fun parseServerJson(item: JSONObject): Server? {
        // Same effect as the lambda in parseJsonServers: null or blank becomes null.
        val nonEmpty: (String?) -> String? = { it?.takeIf { v -> v.isNotBlank() } }

        // The item is dropped when none of the keys is present, or when fromWire yields null.
        val protocol = listOf("protocol", "type", "proto")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }
            ?.let(OutboundProtocol::fromWire) ?: return null

        // The first non-blank of the four keys is the host, and one is required.
        val host = listOf("address", "host", "server", "add")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) } ?: return null

        // Accepts a number or a numeric string, and the first positive value wins. Example:
        // {"port":"0","server_port":8443} gives 8443; no positive port drops the item.
        val port = listOf("port", "server_port")
            .mapNotNull { item.opt(it).let { v -> (v as? Number)?.toInt() ?: (v as? String)?.toIntOrNull() } }
            .firstOrNull { it > 0 } ?: return null

        // Not required; empty when absent.
        val uuid = listOf("id", "uuid")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()

        val method = item.optString("method")

        // Empty when absent; it also stands in for the id credential when uuid is empty.
        val password = listOf("password", "pass")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()

        // "alterId" wins, then "aid", then 0.
        val alterId = item.optInt("alterId", item.optInt("aid", 0))

        // Only string values name it here; a "transport" object gives its "type" below.
        val transportStr = listOf("network", "transport", "net")
            .firstNotNullOfOrNull { nonEmpty(item.opt(it) as? String) }
            ?: item.optJSONObject("transport")?.let { nonEmpty(it.optString("type")) }
        // fromWire receives null when no transport was named.
        val transport = TransportType.fromWire(transportStr)

        // Nested objects use snake_case keys. Every derived value is empty or false when "tls" is
        // not an object, for example "tls": true.
        val tls = item.optJSONObject("tls")
        val reality = tls?.optJSONObject("reality")
        val utls = tls?.optJSONObject("utls")

        val tlsEnabled = tls?.optBoolean("enabled", false) ?: false
        val realityEnabled = reality?.optBoolean("enabled", false) ?: false
        val publicKey = reality?.optString("public_key").orEmpty()
        val shortId = reality?.optString("short_id").orEmpty()
        val tlsSni = tls?.optString("server_name").orEmpty()
        val fingerprint = utls?.optString("fingerprint").orEmpty()
        val tlsAllowInsecure = tls?.optBoolean("insecure", false) ?: false
        val alpn = tls?.optJSONArray("alpn")?.toList()?.joinToString(",").orEmpty()

        // "tls" may be a boolean that maps to "tls" or "none", or a string. An object value gives
        // null, and the next key is tried.
        val securityStr = listOf("security", "tls", "stream_security")
            .firstNotNullOfOrNull {
                when (val value = item.opt(it)) {
                    is Boolean -> if (value) "tls" else "none"
                    is String -> nonEmpty(value)
                    else -> null
                }
            }
        // The order matters. Reality evidence comes first, then the nested tls object, then an
        // explicit string, then the flat pbk, sni and fp hints. {"security":"none","sni":"x"}
        // gives fromWire("none"), while {"tls":{"server_name":"x"},"security":"none"} gives TLS.
        val security = when {
            realityEnabled || publicKey.isNotBlank() -> SecurityType.REALITY
            tlsEnabled || tlsSni.isNotBlank() -> SecurityType.TLS
            !securityStr.isNullOrBlank() -> SecurityType.fromWire(securityStr)
            nonEmpty(item.optString("pbk")) != null -> SecurityType.REALITY
            nonEmpty(item.optString("sni")) != null -> SecurityType.TLS
            nonEmpty(item.optString("fp")) != null -> SecurityType.TLS
            else -> SecurityType.fromWire(securityStr)
        }

        // An explicit flow always wins. Otherwise "xtls-rprx-vision" is filled in only for TCP
        // with REALITY or XTLS security.
        val flow = item.optString("flow").ifBlank {
            if (transport == TransportType.TCP && (security == SecurityType.REALITY || security == SecurityType.XTLS)) {
                "xtls-rprx-vision"
            } else {
                ""
            }
        }

        // Values from the nested transport object; they are used below only when the flat keys are
        // blank.
        val wsPathBase = item.optJSONObject("transport")?.optString("path").orEmpty()
        val wsHostBase = item.optJSONObject("transport")?.optJSONObject("headers")?.optString("Host").orEmpty()
            .ifBlank { item.optJSONObject("transport")?.optString("host").orEmpty() }
        val grpcBase = item.optJSONObject("transport")?.optString("service_name").orEmpty()
            .ifBlank { item.optJSONObject("transport")?.optString("serviceName").orEmpty() }

        // The flat sni or serverName comes first, then tls.server_name.
        val resolvedSni = listOf("sni", "serverName")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }
            .orEmpty().ifBlank { tlsSni }
        // The flat "host" wins over transport.headers.Host, which wins over transport.host.
        val effectiveWsHost = nonEmpty(item.optString("host")).orEmpty()
            .ifBlank { wsHostBase }
        val wsPath = nonEmpty(item.optString("path")).orEmpty().ifBlank { wsPathBase }
        val grpcServiceName = listOf("serviceName", "servicename")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }
            .orEmpty().ifBlank { grpcBase }
        // A gRPC item without a service name reuses its path with slashes trimmed: "/svc/" gives
        // "svc". Other transports get an empty value.
        val grpcServiceNameOrPath = grpcServiceName.ifBlank {
            if (transport == TransportType.GRPC) wsPath.trim('/') else ""
        }
        // Remarks also feed countryCode extraction.
        val remarks = listOf("remarks", "name", "ps", "tag")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()
        val resolvedAlpn = nonEmpty(item.optString("alpn")).orEmpty().ifBlank { alpn }
        // "allowInsecure" wins, then "allowinsecure", then tls.insecure, then false.
        val resolvedAllowInsecure = item.optBoolean(
            "allowInsecure",
            item.optBoolean("allowinsecure", tlsAllowInsecure)
        )
        // The flat fp wins, then "fingerprint", then tls.utls.fingerprint.
        val resolvedFingerprint = nonEmpty(item.optString("fp")).orEmpty()
            .ifBlank { item.optString("fingerprint").orEmpty() }
            .ifBlank { fingerprint }
        // The reality object wins over the flat pbk/publicKey; likewise for sid/shortId below.
        val resolvedPublicKey = publicKey.ifBlank {
            item.optString("pbk").ifBlank { item.optString("publicKey") }
        }
        val resolvedShortId = shortId.ifBlank {
            item.optString("sid").ifBlank { item.optString("shortId") }
        }
        val obfsObj = item.optJSONObject("obfs")
        // obfs may be an object with type and password, or a plain string key; the password has
        // three flat spellings as fallbacks.
        val resolvedAwgType = obfsObj?.optString("type").orEmpty()
            .ifBlank { item.optString("obfs") }
        val resolvedAwgPassword = obfsObj?.optString("password").orEmpty()
            .ifBlank { item.optString("obfs-password") }
            .ifBlank { item.optString("obfs_password") }
            .ifBlank { item.optString("obfsPassword") }
        // Both use firstIntOf, so they are 0 when no listed key holds a number.
        val hysteriaUpMbps = item.firstIntOf("up_mbps", "upMbps", "upmbps", "up")
        val hysteriaDownMbps = item.firstIntOf("down_mbps", "downMbps", "downmbps", "down")

        val tuicCongestion = listOf("congestion_control", "congestionControl", "congestion")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()
        val tuicUdpRelay = listOf("udp_relay_mode", "udpRelayMode")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()
        // The flat disable_sni wins over tls.disable_sni, then false.
        val tuicDisableSni = item.optBoolean("disable_sni", tls?.optBoolean("disable_sni", false) ?: false)
        // zero_rtt_handshake wins over zero_rtt.
        val tuicZeroRtt = item.optBoolean("zero_rtt_handshake", item.optBoolean("zero_rtt", false))
        val hy1Auth = listOf("auth_str", "authStr", "auth")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()

        // The WireGuard fields are filled for any protocol; they stay empty when the keys are
        // absent.
        val wgSecretKey = listOf("private_key", "privateKey", "privatekey")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()
        // "publicKey" and "public_key" are also read for reality above, so the same value can fill
        // the peer public key.
        val wgPublicKey = listOf("peer_public_key", "publicKey", "publickey", "public_key")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()
        val wgPreSharedKey = listOf("pre_shared_key", "preSharedKey", "presharedkey", "preshared")
            .firstNotNullOfOrNull { nonEmpty(item.optString(it)) }.orEmpty()
        // A local_address array is joined with commas. Otherwise the string local_address is used,
        // then the same "address" value that was read as the host.
        val wgLocalAddress = item.optJSONArray("local_address")?.toList()?.joinToString(",").orEmpty()
            .ifBlank { item.optString("local_address").ifBlank { item.optString("address") } }
        val wgMtu = item.optInt("mtu", 0)
        val wgKeepalive = item.firstIntOf("persistent_keepalive_interval", "keepalive")
        // reserved — массив чисел, сохраняется строкой через запятую
        val wgReserved = item.optJSONArray("reserved")?.let { reservedArr ->
            buildList {
                for (i in 0 until reservedArr.length()) {
                    add(reservedArr.optInt(i).toString())
                }
            }.joinToString(",")
        }.orEmpty()
            .ifBlank { item.optString("reserved") }
        // The flat "version" key is stored as shadowTlsVersion, and is 0 when absent.
        val shadowTlsVersion = item.optInt("version", 0)

        // Синтетический ID: протокол, адрес и uuid (или пароль, если uuid пуст)
        val credential = uuid.ifBlank { password }
        val serverId = "${protocol.wire}|$host:$port:$credential"

        return Server(
            id = serverId,
            remarks = remarks,
            protocol = protocol,
            address = host,
            port = port,
            uuid = uuid,
            password = password,
            method = method,
            alterId = alterId,
            network = transport,
            security = security,
            flow = flow,
            sni = resolvedSni,
            alpn = resolvedAlpn,
            fingerprint = resolvedFingerprint,
            allowInsecure = resolvedAllowInsecure,
            publicKey = resolvedPublicKey,
            shortId = resolvedShortId,
            spiderX = item.optString("spx"),
            host = effectiveWsHost,
            path = wsPath,
            serviceName = grpcServiceNameOrPath,
            grpcMultiMode = item.optString("mode").equals("multi", ignoreCase = true),
            headerType = item.optString("headerType").ifBlank {
                // "type" is also one of the protocol keys above. It is reused as the header type
                // only when requiresSingBox is false; otherwise the header type is empty.
                if (!protocol.requiresSingBox) item.optString("type") else ""
            },
            quicSecurity = item.optString("quicSecurity"),
            quicKey = item.optString("key"),
            kcpSeed = item.optString("seed"),
            mode = item.optString("mode"),
            obfsType = resolvedAwgType,
            obfsPassword = resolvedAwgPassword,
            uploadMbps = hysteriaUpMbps,
            downloadMbps = hysteriaDownMbps,

            congestionControl = tuicCongestion,
            udpRelayMode = tuicUdpRelay,
            disableSni = tuicDisableSni,
            zeroRtt = tuicZeroRtt,
            authStr = hy1Auth,

            wireguardPrivateKey = wgSecretKey,
            wireguardPeerPublicKey = wgPublicKey,
            wireguardPresharedKey = wgPreSharedKey,
            wireguardLocalAddress = wgLocalAddress,
            wireguardMtu = wgMtu,
            wireguardKeepalive = wgKeepalive,
            wireguardReserved = wgReserved,
            shadowtlsVersion = shadowTlsVersion,

            countryCode = Server.extractCountryCode(remarks),
        )
    }

}

/**
 * Converts each element with optString, so [1, 2] becomes ["1", "2"]; used for the alpn and
 * address joins.
 */
private fun org.json.JSONArray.toList(): List<String> = buildList {
    for (i in 0 until length()) {
        add(optString(i))
    }
}

/** Traffic from the subscription-userinfo header: used and total bytes, expiry in epoch seconds. */
data class SubscriptionTraffic(val used: Long, val total: Long, val expire: Long)
