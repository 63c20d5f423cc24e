// Stand-in: the app's support backend with its Telegram bot side (app.di.Backend.baseUrl +
// "/support"). It keeps each installation's chat (the X-Install-Id header names it), answers the
// agent's replies after an offset, issues bind codes that expire, binds an installation to the
// Telegram account that opened the bot with its code, reports that binding, and records the
// key-by-mail requests. The support side's part: reply(installId, text) answers as the agent and
// openBot(code, account) is a Telegram user opening the bot with a code. Mount it as
// StandInHosts(mapOf("support" to it)).
package stubs.hosts

import java.security.SecureRandom
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SupportBackend(private val codeTtlSeconds: Long = 600) : Dispatcher() {
    class Account(val telegramId: String, val username: String?, val tariff: String?, val premium: Boolean, val banned: Boolean)

    private class Reply(val id: Long, val installId: String, val text: String, val timestamp: Long)
    private class Code(val installId: String, val expiresAt: Long, var account: Account? = null)

    /** What each installation wrote to support, in order. */
    val received = mutableMapOf<String, MutableList<String>>()
    /** The addresses the key was asked to be mailed to. */
    val keyRequests = mutableListOf<String>()
    private val replies = mutableListOf<Reply>()
    private val codes = mutableMapOf<String, Code>()
    private val bound = mutableMapOf<String, Pair<Account, Long>>()
    private val random = SecureRandom()

    private fun now() = System.currentTimeMillis() / 1000

    @Synchronized
    fun reply(installId: String, text: String) {
        replies += Reply(replies.size + 1L, installId, text, now())
    }

    @Synchronized
    fun openBot(code: String, account: Account) {
        // The bot binds the installation that asked for a live code; an expired or unknown one binds nothing.
        val live = codes[code]?.takeIf { now() < it.expiresAt } ?: return
        live.account = account
        bound[live.installId] = account to now()
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val id = request.getHeader("X-Install-Id") ?: return MockResponse().setResponseCode(400)
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        return when ("${request.method} ${url.encodedPath}") {
            "POST /support/messages" -> {
                received.getOrPut(id) { mutableListOf() } += body.getString("text")
                json(JSONObject())
            }
            "GET /support/messages" -> {
                val offset = url.queryParameter("offset")?.toLong() ?: 0
                val after = replies.filter { it.installId == id && it.id > offset }
                json(JSONObject().put("offset", after.maxOfOrNull { it.id } ?: offset).put("messages", JSONArray(after.map {
                    JSONObject().put("id", it.id).put("text", it.text).put("timestamp", it.timestamp)
                })))
            }
            "POST /support/bind/code" -> {
                val code = (100000 + random.nextInt(900000)).toString()
                codes[code] = Code(id, now() + codeTtlSeconds)
                json(JSONObject().put("code", code).put("expiresAt", codes.getValue(code).expiresAt))
            }
            "POST /support/bind/verify" -> {
                val code = codes[body.getString("code")]?.takeIf { it.installId == id }
                val account = code?.account
                when {
                    code == null -> json(status(id).put("error", "Неверный код"))
                    now() >= code.expiresAt -> json(status(id).put("error", "Код истёк"))
                    account == null -> json(status(id).put("error", "Сначала откройте бота с этим кодом"))
                    else -> {
                        bound[id] = account to now()
                        codes.remove(body.getString("code"))
                        json(status(id))
                    }
                }
            }
            "GET /support/bind/status" -> json(status(id))
            "POST /support/key-by-email" -> {
                keyRequests += body.getString("email")
                json(JSONObject())
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun status(installId: String): JSONObject {
        val (account, boundAt) = bound[installId] ?: return JSONObject().put("bound", false)
        return JSONObject().put("bound", true).put("telegramId", account.telegramId).put("telegramUsername", account.username)
            .put("tariff", account.tariff).put("premium", account.premium).put("banned", account.banned).put("boundAt", boundAt)
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}
