/*
 * Builds the support chat screen in Jetpack Compose. SupportScreen collects the view model's state
 * and message flows and passes plain values and view-model method references down to stateless
 * composables. Every user action travels back up as a callback and returns as new state. The
 * screen stacks a header, a Telegram binding area chosen by the bind state, an optional
 * not-configured banner, the empty state or the message list, an animated error banner and the
 * input bar. Sending is gated twice: the input bar gets one combined flag from the bot setting and
 * the bound state, and the send button also checks the draft and the sending flag.
 */
package app.queue

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.subscription2.MessageStatus
import app.subscription2.SupportMessage
import app.theme.ThemeColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Chip labels for the empty state. TemplateChips renders them in this order and hands the tapped
 * string unchanged to its callback, which SupportScreen wires to the view model's useTemplate.
 */
val quickTemplates = listOf("VPN не подключается", "Низкая скорость соединения", "Не работает в моей стране", "Вопрос по оплате/подписке", "Не приходит ключ")

/**
 * Renders the binding card for every bind state except Bound, which draws nothing. Checking and
 * VerifyingCode are passive progress rows. Unbound and Error are whole-row buttons that call
 * onRequest and onReset. CodeShown shows the code, its countdown and a button that passes the code
 * to openBindBot. SupportScreen sends only non-Bound states here, since Bound goes to
 * BoundStatusBar instead.
 */
@Composable
internal fun BindPanel(
    bind: BindState,
    bindCode: String?,
    bindCodeInput: String,
    remainingSec: Int?,
    onRequest: () -> Unit,
    onCodeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onReset: () -> Unit,
) {
    val context = LocalContext.current
    // A non-null bindCode always wins, even when blank. The typed bindCodeInput is shown only when
    // bindCode is null.
    val displayCode = bindCode ?: bindCodeInput
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Each branch draws one full-width card inside the shared 16/8 dp padding. The Bound and
        // fallback branches draw nothing but still leave that padding in the layout.
        when (bind) {
            is BindState.Checking -> {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThemeColors.surface)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = ThemeColors.success, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Проверка привязки…", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
                }
            }
            is BindState.Unbound -> {
                // The whole row is the tap target for onRequest. clickable sits after clip so the
                // ripple follows the rounded corners, and the padding after it lies inside the
                // touch area.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThemeColors.surface)
                        .clickable(onClick = onRequest)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Link, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeColors.LocalThemeColors.current)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Привязать Telegram", color = ThemeColors.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                        Text("Авторизуйтесь в 1 тап — вход без пароля", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
                    }
                    Icon(Icons.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp), tint = ThemeColors.success)
                }
            }
            is BindState.CodeShown -> {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThemeColors.surface)
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeColors.LocalThemeColors.current)
                        Spacer(Modifier.width(8.dp))
                        Text("Ваш код привязки", color = ThemeColors.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Нажмите кнопку ниже — бот @example_desk_assistant откроется и привяжет аккаунт автоматически.",
                        color = ThemeColors.warning,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(10.dp))
                    val raw = displayCode
                    // A blank code, including whitespace only, shows the dash placeholder instead
                    // of an empty line. The same isNotBlank test on the button below disables it,
                    // so the placeholder is never passed to openBindBot.
                    val displayValue = if (raw.isBlank()) "—— —— ——" else raw
                    Text(
                        text = displayValue,
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeColors.LocalThemeColors.current,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 8.sp
                        )
                    )
                    // Null hides the countdown entirely. Positive values print the seconds left,
                    // and zero or below prints the expired label. The color switches to tertiary
                    // at 60 or less, so 61 shows in success color while 60 and an expired 0 show
                    // in tertiary.
                    if (remainingSec != null) {
                        Spacer(Modifier.height(4.dp))
                        val secLabel = if (remainingSec > 0) "Код действует $remainingSec сек" else "Код истёк"
                        Text(
                            text = secLabel,
                            color = if (remainingSec <= 60) ThemeColors.tertiary else ThemeColors.success,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(ThemeColors.LocalThemeColors.current)
                            .clickable(enabled = displayCode.isNotBlank()) { openBindBot(context, displayCode) }
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
                        Spacer(Modifier.width(8.dp))
                        Text("Открыть бота и привязать", color = Color.Black, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Cancel calls onReset, the same callback the Error row uses to leave its
                    // state.
                    TextButton(onClick = onReset) {
                        Text("Отмена")
                    }
                }
            }
            is BindState.VerifyingCode -> {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThemeColors.surface)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = ThemeColors.LocalThemeColors.current, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Проверяем код…", color = ThemeColors.warning, style = MaterialTheme.typography.bodyMedium)
                }
            }
            is BindState.Error -> {
                // Tapping anywhere on the error row calls onReset, because the row has no separate
                // dismiss control. bind.message is read through this branch's smart cast to Error.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThemeColors.tertiary.copy(alpha = 0.1f))
                        .clickable(onClick = onReset)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeColors.tertiary)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Ошибка привязки", color = ThemeColors.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                        Text(bind.message, color = ThemeColors.tertiary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            is BindState.Bound -> {}
            else -> {}
        }
    }
}

@Composable
internal fun BotNotConfiguredBanner(onOpenSettings: () -> Unit) {
    // The padding before clip and background leaves a 16 dp outer margin outside the rounded card.
    // The padding after clickable enlarges the tap area inside it. A tap only calls
    // onOpenSettings, and SupportScreen supplies openTelegram there.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.surface)
            .clickable(onClick = onOpenSettings)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeColors.tertiary)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Чат пока не подключён", color = ThemeColors.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text("Нажмите, чтобы открыть Telegram", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun BoundStatusBar(username: String?, tariff: String?, isPremium: Boolean, isBanned: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (isBanned) ThemeColors.tertiary else ThemeColors.LocalThemeColors.current)
        Spacer(Modifier.width(6.dp))
        val label = buildString {
            append("Telegram ")
            if (isBanned) {
                append("🔒 заблокирован")
            } else {
                append("привязан")
                if (username != null) {
                    append(" · @")
                    append(username)
                }
                if (tariff != null) {
                    append(" · ")
                    append(tariff)
                }
                if (isPremium) {
                    append(" ⭐")
                }
            }
        }
        val labelColor = if (isBanned) ThemeColors.tertiary else ThemeColors.warning
        Text(label, color = labelColor, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Confirmation for clearing the chat. Both the dismiss button and a tap outside the dialog call
 * onDismiss, and only the confirm button calls onConfirm. SupportScreen composes it while
 * state.showClearConfirm is true.
 */
@Composable
internal fun ClearChatDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Очистить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Очистить чат?") },
        text = { Text("Вся переписка будет удалена.") },
        containerColor = ThemeColors.surface
    )
}

/**
 * Placeholder shown when there are no messages. The template chips appear only when isBound is
 * true, and SupportScreen fills that argument with botApiEnabled rather than the binding state.
 */
@Composable
internal fun EmptyState(onTemplate: (String) -> Unit, isBound: Boolean) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
    ) {
        Icon(Icons.Filled.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(64.dp), tint = ThemeColors.LocalThemeColors.current.copy(alpha = 0.4f))
        Spacer(Modifier.height(16.dp))
        Text("Здесь пока пусто", color = ThemeColors.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text("Опишите проблему — мы получим её в Telegram и быстро вернёмся с ответом.", color = ThemeColors.warning, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        if (isBound) {
            Spacer(Modifier.height(20.dp))
            Text("Частые вопросы", color = ThemeColors.success, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
            TemplateChips(onTemplate)
        }
    }
}

/**
 * Title row. The delete button appears only when hasMessages is true and calls onClear, which
 * SupportScreen wires to requestClearChat, the step that leads to the confirmation dialog.
 */
@Composable
internal fun Header(hasMessages: Boolean, onClear: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        Icon(Icons.Filled.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(24.dp), tint = ThemeColors.LocalThemeColors.current)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Поддержка", color = ThemeColors.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("Напишите нам — обычно отвечаем в течение часа", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        }
        if (hasMessages) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                    .background(ThemeColors.surfaceVariant)
                    .clickable(onClick = onClear),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.DeleteOutline, contentDescription = "Очистить чат", modifier = Modifier.size(20.dp), tint = ThemeColors.warning)
            }
        }
    }
}

/**
 * Text field plus send button. The field is editable only when isBound is true. The button is
 * clickable only when isBound holds, the draft has a non-whitespace character and no send is
 * running. Its highlight ignores isSending, so during a send it keeps the accent background while
 * showing a spinner.
 */
@Composable
internal fun InputBar(draft: String, isSending: Boolean, isBound: Boolean, onDraft: (String) -> Unit, onSend: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Bottom) {
        Box(
            modifier = Modifier.weight(1f)
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(ThemeColors.surface)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = ThemeColors.onSurface),
                enabled = isBound,
                cursorBrush = SolidColor(ThemeColors.LocalThemeColors.current),
                decorationBox = { innerTextField ->
                    if (draft.isEmpty()) {
                        Text(
                            if (isBound) "Опишите проблему…" else "Сначала привяжите Telegram",
                            color = ThemeColors.success,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    innerTextField()
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Spacer(Modifier.width(8.dp))
        // The 48 dp circle matches the field's minimum height. Because the row uses
        // Alignment.Bottom, the button stays at the bottom as a multi-line draft grows the field.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (draft.isNotBlank() && isBound) ThemeColors.LocalThemeColors.current else ThemeColors.surfaceVariant)
                .clickable(enabled = isBound && draft.isNotBlank() && !isSending, onClick = onSend),
            contentAlignment = Alignment.Center
        ) {
            if (isSending) {
                CircularProgressIndicator(Modifier.size(20.dp), color = ThemeColors.LocalThemeColors.current, strokeWidth = 2.dp)
            } else {
                Icon(
                    Icons.AutoMirrored.Filled.Send, "Отправить", Modifier.size(20.dp),
                    tint = if (draft.isNotBlank() && isBound) Color.Black else ThemeColors.success
                )
            }
        }
    }
}

/**
 * Time and delivery line under a bubble. The delivery label appears only for the user's own
 * messages. A FAILED message becomes a small button that calls onResend, and any other status
 * shows no label.
 */
@Composable
internal fun MessageStatus(msg: SupportMessage, onResend: () -> Unit) {
    // Timestamp is in seconds
    val timeStr = remember(msg.timestamp) {
        // Zero or negative timestamps print nothing. Otherwise seconds are multiplied by 1000
        // because Date takes milliseconds, so 90 becomes 90000 ms. The result is remembered per
        // timestamp, so formatting reruns only when the timestamp changes, and the default locale
        // is read at that moment.
        if (msg.timestamp <= 0L) ""
        else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msg.timestamp * 1000L))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(timeStr, color = ThemeColors.success, style = MaterialTheme.typography.labelSmall)
        if (msg.isFromUser) {
            Spacer(Modifier.width(6.dp))
            when (msg.status) {
                MessageStatus.SENDING -> Text("отправка…", color = ThemeColors.success, style = MaterialTheme.typography.labelSmall)
                MessageStatus.DELIVERED -> Text("доставлено", color = ThemeColors.LocalThemeColors.current, style = MaterialTheme.typography.labelSmall)
                MessageStatus.FAILED -> Row(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onResend)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Повторить", modifier = Modifier.size(12.dp), tint = ThemeColors.tertiary)
                    Spacer(Modifier.width(4.dp))
                    Text("не отправлено · повторить", color = ThemeColors.tertiary, style = MaterialTheme.typography.labelSmall)
                }
                else -> {}
            }
        }
    }
}

/**
 * Root of the screen. By default the view model comes from viewModel(), so it is scoped to the
 * surrounding ViewModelStoreOwner and outlives recomposition. state and messages are read through
 * collectAsState, and each new value recomposes from here down.
 */
@Composable
fun SupportScreen(vm: SupportViewModel = viewModel()) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val messages by vm.messages.collectAsState()
    val listState = rememberLazyListState()

    // Keep the newest message in view
    LaunchedEffect(messages.size) {
        // The effect is keyed on the list size, so it restarts only when a message is added or
        // removed; a status change in place does not scroll. The isNotEmpty guard avoids scrolling
        // to index -1 after the chat is cleared.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // The effect is composed only while botApiEnabled is true. startPolling is therefore called
    // the first time the flag is true, and again if the flag goes false and back to true, because
    // leaving composition cancels the effect and re-entering starts it anew.
    if (state.botApiEnabled) {
        LaunchedEffect(Unit) { vm.startPolling() }
    }

    // Each return to the app (from the bot in Telegram) loads the binding again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.viewModelScope.launch { vm.loadBindStatus() } }

    // Composed outside the Column because AlertDialog opens in its own window. The method
    // references hand the dialog's buttons straight to the view model.
    if (state.showClearConfirm) { ClearChatDialog(vm::clearChat, vm::cancelClearChat) }

    // imePadding shrinks the column while the keyboard is open. The message area below takes
    // weight 1f, so it absorbs the lost height while the header and input bar stay visible.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding()
    ) {
        Header(hasMessages = messages.isNotEmpty(), onClear = vm::requestClearChat)

        // Copied into a local val so the when can smart-cast it. Bound gets the compact status
        // bar, and every other state, including Checking and Error, gets BindPanel.
        val bind = state.bindState
        when (bind) {
            is BindState.Bound -> BoundStatusBar(
                bind.telegramUsername,
                bind.tariff,
                bind.isPremium,
                bind.isBanned
            )
            else -> BindPanel(
                bind = bind,
                bindCode = state.bindCode,
                bindCodeInput = state.bindCodeInput,
                remainingSec = state.bindCodeRemainingSec,
                onRequest = vm::requestBindCode,
                onCodeChange = vm::onBindCodeChange,
                onConfirm = vm::confirmBindCode,
                onReset = vm::resetBindState
            )
        }

        // Shown only while the bot API is off. openTelegram receives the whole current state along
        // with the context.
        if (!state.botApiEnabled) {
            BotNotConfiguredBanner { openTelegram(context, state) }
        }

        when {
            // The empty state and the list both take weight 1f, so whichever is shown fills the
            // space between the banners and the input bar.
            messages.isEmpty() -> Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                EmptyState(vm::useTemplate, state.botApiEnabled)
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each bubble's resend lambda captures its own msg, so a retry targets the exact
                // message whose failed label was tapped.
                items(messages) { msg ->
                    MessageBubble(msg) { vm.retry(msg) }
                }
            }
        }

        // AnimatedVisibility keeps its content composed during the exit animation, when
        // errorMessage is already null. orEmpty gives the banner an empty string for those frames
        // instead of a null.
        AnimatedVisibility(visible = state.errorMessage != null) {
            ErrorBanner(state.errorMessage.orEmpty(), vm::dismissError)
        }

        // Input and sending are enabled once the bot is configured and Telegram is bound.
        InputBar(state.draft, state.isSending, state.botApiEnabled && state.bindState is BindState.Bound, vm::onDraftChange, vm::send)
    }
}

/**
 * Horizontally scrolling row with one chip per quickTemplates entry. The scroll position is
 * remembered across recompositions, and each tap passes that chip's own text to onTemplate.
 */
@Composable
internal fun TemplateChips(onTemplate: (String) -> Unit) {
    val scroll = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        quickTemplates.forEach { tpl ->
            Box(
                modifier = Modifier.clip(RoundedCornerShape(20.dp))
                    .background(ThemeColors.surface)
                    .clickable { onTemplate(tpl) }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Text(tpl, color = ThemeColors.onSurface, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The whole banner is the dismiss target; the close icon inside is only a visual cue. The message
 * takes weight 1f, so long text wraps instead of pushing the icon off the row.
 */
@Composable
internal fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColors.tertiary.copy(alpha = 0.12f))
            .clickable(onClick = onDismiss)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(18.dp), tint = ThemeColors.tertiary)
        Spacer(Modifier.width(8.dp))
        Text(message, modifier = Modifier.weight(1f), color = ThemeColors.tertiary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(8.dp))
        Icon(Icons.Filled.Close, "Скрыть", modifier = Modifier.size(16.dp), tint = ThemeColors.tertiary)
    }
}

/**
 * User messages sit at the end side on the secondary background, and all others sit at the start
 * on surfaceVariant. The 280 dp cap makes long text wrap inside the bubble instead of spanning the
 * screen.
 */
@Composable
internal fun MessageBubble(msg: SupportMessage, onResend: () -> Unit) {
    val align = if (msg.isFromUser) Alignment.CenterEnd else Alignment.CenterStart
    val bg = if (msg.isFromUser) ThemeColors.secondary else ThemeColors.surfaceVariant
    val textColor = if (msg.isFromUser) ThemeColors.LocalThemeColors.current else ThemeColors.onSurface

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = align) {
        Column(
            horizontalAlignment = if (msg.isFromUser) Alignment.End else Alignment.Start,
            modifier = Modifier.widthIn(max = 280.dp)
        ) {
            // The bottom corner on the sender's side is cut to 4 dp: bottom end for the user and
            // bottom start for the other side. This gives each bubble a tail pointing toward its
            // own edge.
            Box(
                modifier = Modifier.clip(
                    RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp,
                        bottomStart = if (msg.isFromUser) 16.dp else 4.dp,
                        bottomEnd = if (msg.isFromUser) 4.dp else 16.dp
                    )
                ).background(bg).padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Text(msg.text, color = textColor, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(2.dp))
            MessageStatus(msg, onResend)
        }
    }
}
