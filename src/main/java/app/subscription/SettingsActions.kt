/*
 * Click action that, by kind, copies the hardware id, access key or subscription URL from the
 * settings state to the clipboard, or opens a support chat with the draft prefilled.
 */
package app.subscription

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import app.queue.SupportUiState

class SettingsActions(
    val context: Context,
    val settings: State<Any?>,
    private val kind: Int,
) : Function0<Unit> {
    override operator fun invoke() {
        when (kind) {
// Kinds 0 to 2 expect settings to hold a SettingsUiState, and any other kind expects a
// SupportUiState, otherwise the cast throws.
0 -> {
                  val hwid = (settings.value as SettingsUiState).hwid
                  context.copyToClipboard("hwid", hwid)
                }
1 -> {
                  val key = (settings.value as SettingsUiState).accessKey
                  context.copyToClipboard("access_key", key)
                }
2 -> {
                  val url = (settings.value as SettingsUiState).subscriptionUrl
                  context.copyToClipboard("subscription_url", url)
                }
else -> {
                val ctx = context
                val draftText = (settings.value as SupportUiState).draft
                val supportUrl = "https://t.me/example_helpdesk".trim()
                val telegramUrl = if (draftText.isBlank()) {
                    supportUrl
                } else {
                    // Appends with & when the base already has a query, otherwise with ?; for
                    // example, the draft "hi there" becomes ?text=hi%20there.
                    supportUrl + (if ('?' in supportUrl) "&text=" else "?text=") + Uri.encode(draftText)
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl))
                // Any exception from startActivity is caught here and does not propagate to the
                // caller.
                try {
                    ctx.startActivity(intent)
                } catch (t: Throwable) {
                    Result.failure<Unit>(t)
                }
            }
        }
    }
}
