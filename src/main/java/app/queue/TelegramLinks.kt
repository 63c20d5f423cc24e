package app.queue

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import app.subscription.SettingsActions

/** Opens the binding bot in Telegram with [code] as its start parameter. */
fun openBindBot(context: Context, code: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_desk_assistant?start=" + Uri.encode(code))))
}

/** Opens the support chat in Telegram with the draft of [state]. */
fun openTelegram(context: Context, state: SupportUiState) = SettingsActions(context, mutableStateOf(state), 3)()
