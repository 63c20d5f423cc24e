package app.subscription2

import app.di.Backend
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The backend's answer about this installation's Telegram binding, or why a code did not bind. */
data class BindStatus(
    val isBound: Boolean,
    val telegramId: String? = null,
    val telegramUsername: String? = null,
    val tariff: String? = null,
    val isPremium: Boolean = false,
    val isBanned: Boolean = false,
    val boundAt: Long? = null,
    val error: String? = null,
)

/**
 * The support backend (Backend.baseUrl + "/support"): chat messages, Telegram binding and the key
 * by e-mail. Each call names this installation in the X-Install-Id header. The calls block: run
 * them off the main thread.
 */
class SupportApi(
    private val httpClient: OkHttpClient,
    private val installId: suspend () -> String,
) {
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder()
            .url(Backend.baseUrl + "/support" + path)
            .header("X-Install-Id", installId())
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return JSONObject(response.body!!.string())
        }
    }

    suspend fun sendMessage(text: String, username: String?) {
        call("POST", "/messages", JSONObject().put("text", text).put("username", username))
    }

    /** The support agent's replies after [offset], and the offset to ask from next time. */
    suspend fun fetchReplies(offset: Long): Pair<List<SupportMessage>, Long> {
        val json = call("GET", "/messages?offset=$offset")
        val items = json.getJSONArray("messages")
        val replies = (0 until items.length()).map { i ->
            val item = items.getJSONObject(i)
            SupportMessage(item.getLong("id"), item.getString("text"), false, item.getLong("timestamp"), MessageStatus.DELIVERED)
        }
        return replies to json.getLong("offset")
    }

    /** A new bind code and its expiry in epoch seconds. */
    suspend fun requestBindCode(): Pair<String, Long> {
        val json = call("POST", "/bind/code", JSONObject())
        return json.getString("code") to json.getLong("expiresAt")
    }

    suspend fun verifyBindCode(code: String): BindStatus =
        runCatching { bindStatus(call("POST", "/bind/verify", JSONObject().put("code", code))) }
            .getOrElse { BindStatus(false, error = "Нет связи с сервером") }

    suspend fun getBindStatus(): BindStatus = runCatching { bindStatus(call("GET", "/bind/status")) }.getOrElse { BindStatus(false) }

    /** Asks the backend to mail the access key to [email]; true when it took the request. */
    suspend fun sendKeyToEmail(email: String): Boolean =
        runCatching { call("POST", "/key-by-email", JSONObject().put("email", email)) }.isSuccess

    private fun bindStatus(json: JSONObject) = BindStatus(
        isBound = json.optBoolean("bound"),
        telegramId = json.optString("telegramId").takeIf { json.has("telegramId") },
        telegramUsername = json.optString("telegramUsername").takeIf { json.has("telegramUsername") },
        tariff = json.optString("tariff").takeIf { json.has("tariff") },
        isPremium = json.optBoolean("premium"),
        isBanned = json.optBoolean("banned"),
        boundAt = json.optLong("boundAt").takeIf { json.has("boundAt") },
        error = json.optString("error").takeIf { json.has("error") },
    )
}
