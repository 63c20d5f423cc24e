package app.subscription2

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import app.prefs.AppPreferences
import app.prefs.dataStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The support chat kept on the device: its history in support_messages (a JSON array) and the
 * offset of the last support reply fetched in support_update_offset. [api] is the backend the
 * support jobs send through and poll.
 */
class SupportRepository(private val storage: AppPreferences, val api: SupportApi) {
    private val key = AppPreferences.supportMessagesKey

    /** The ids of the user's messages, counted up from the time the app started. */
    val lastMessageId = AtomicLong(System.currentTimeMillis())

    val messages: Flow<List<SupportMessage>> = storage.supportMessagesFlow.map { decode(it as String) }

    suspend fun offset(): Long = storage.supportUpdateOffsetFlow.first() as Long

    suspend fun addMessage(message: SupportMessage) = change { it[key] = encode(read(it) + message) }

    /** Sets the status of the message [messageId], and its text unless [text] is null. */
    suspend fun updateEntry(messageId: Long, text: String?, status: MessageStatus) = change { prefs ->
        prefs[key] = encode(read(prefs).map { if (it.messageId == messageId) it.copy(text = text ?: it.text, status = status) else it })
    }

    /** Appends the support replies fetched and keeps [offset] to fetch from next time. */
    suspend fun addReplies(replies: List<SupportMessage>, offset: Long) = change {
        it[key] = encode(read(it) + replies)
        it[AppPreferences.supportUpdateOffsetKey] = offset
    }

    suspend fun clearMessages() = change { it.remove(key) }

    private suspend fun change(block: (MutablePreferences) -> Unit) {
        storage.appContext.dataStore.edit { block(it) }
    }

    private fun read(prefs: MutablePreferences) = decode(prefs[key].orEmpty())

    private fun decode(json: String): List<SupportMessage> {
        if (json.isBlank()) return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            SupportMessage(o.getLong("id"), o.getString("text"), o.getBoolean("fromUser"), o.getLong("timestamp"),
                MessageStatus.valueOf(o.getString("status")))
        }
    }

    private fun encode(messages: List<SupportMessage>) = JSONArray(messages.map {
        JSONObject().put("id", it.messageId).put("text", it.text).put("fromUser", it.isFromUser)
            .put("timestamp", it.timestamp).put("status", it.status.name)
    }).toString()
}
