/*
 * Draws the settings tab and the small composables it and the routing screen share. SettingsScreen
 * takes a snapshot of the view model's read-only state on each recomposition. It hands that state
 * to the about card, the QR share card, the refresh button and the accent picker. A local
 * linkShown flag is shared by the about card and the QR card, so both switch between the key and
 * the subscription link together. Clicks go out through SettingsActions objects, the ScreenHost
 * callbacks, onBack and onShare. The accent choice is saved on the view model's scope, and the
 * swatch ring only moves once the state's accentColor changes.
 */
package app.subscription

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import app.host.ScreenHost
import app.queue.SupportUiState
import app.theme.ThemeColors
import app.ui.components.OutlinedAccentButton
import app.ui.components.PrimaryButton
import kotlinx.coroutines.launch
import routing.RoutingActionDispatcher

/** The accent colours on offer; the first is the theme's own. */
private val accentColors = listOf(4282247840L, 0xFF2196F3L, 0xFF4CAF50L, 0xFFFF9800L, 0xFFE91E63L, 0xFF9C27B0L)

/**
 * The settings: the key or link (copy, QR card through [onShare]), the subscription refresh, the
 * accent colour, ping and routing ([host]), support in Telegram, log out ([onBack]) and the about lines.
 */
@Composable
fun SettingsScreen(viewModel: MainViewModel, host: ScreenHost, onBack: () -> Unit, onShare: () -> Unit) {
    val context = LocalContext.current
    // SettingsActions receive this State object itself, not the snapshot below, so what they see
    // is tied to the collected flow rather than to one composition.
    val uiState = viewModel.readOnlyUiState.collectAsState()
    // A snapshot for this composition; every field read below comes from the same state value.
    val settings = uiState.value
    // The QR card and the copy button show the link once it is switched on, else the key.
    val linkShown = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Настройки", modifier = Modifier.weight(1f), color = ThemeColors.white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            SocialButton(onShare, Modifier, Icons.Filled.QrCode, "QR-код")
        }
        // The card's mode and the copy action's kind both follow linkShown: off gives mode 0 with
        // kind 1, on gives mode 1 with kind 2; the trailing () runs the content inside this
        // column.
        SettingsScreenLambda(
            settings.accessKey,
            if (linkShown.value) 1 else 0,
            settings.subscriptionUrl,
            settings.hwid,
            settings.appVersion,
            SettingsActions(context, uiState, if (linkShown.value) 2 else 1),
        )()
        // qrShown belongs to the ScreenHost, so whoever owns the host opens and closes the card;
        // reading it here recomposes the screen when it changes.
        AnimatedVisibility(visible = host.qrShown.value) {
            // The first argument says whether there is a link to offer at all; linkShown is passed
            // as the state itself, so the card can change it and move the about card with it.
            QrShareCardContent(
                settings.subscriptionUrl.isNotBlank(),
                if (linkShown.value) settings.subscriptionUrl else settings.accessKey,
                linkShown,
            ).run { invoke() }
        }
        Spacer(Modifier.height(16.dp))
        // The click goes to MainViewModel's refresh, named by the reference arguments; the button
        // shows its loading look while isRefreshing is true.
        PrimaryButton(
            text = "Обновить подписку",
            onClick = RoutingActionDispatcher(0, viewModel, MainViewModel::class.java, "refresh", "refresh()V", 0, 3),
            modifier = Modifier.fillMaxWidth(),
            loading = settings.isRefreshing,
        )
        // The message and its spacer appear only when infoMessage is non-null, so no gap is left
        // otherwise.
        settings.infoMessage?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(20.dp))
        Text("Цвет оформления", color = ThemeColors.white, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // The picker hands the colour back as Any?, hence the cast; the save is launched on
        // viewModelScope, so it keeps running after this screen leaves composition.
        AccentColorPicker(settings.accentColor) { color ->
            viewModel.viewModelScope.launch { SaveAccentColorJob(viewModel, color as Long).execute() }
        }
        Spacer(Modifier.height(20.dp))
        LinkCard(host.openPing) { SettingsButtonsLambda("Пинг", "Способ и цель проверки сети", 1)() }
        Spacer(Modifier.height(8.dp))
        LinkCard(host.openRouting) { SettingsButtonsLambda("Маршрутизация", "Что идёт в обход VPN", 1)() }
        Spacer(Modifier.height(8.dp))
        // A fresh SupportUiState, remembered so the action keeps the same state across
        // recompositions; kind 3 is the same kind openTelegram uses. The card and its icon share
        // this one action.
        val telegram = SettingsActions(context, remember { mutableStateOf(SupportUiState()) }, 3)
        LinkCard(telegram) {
            SettingsIconLambda(telegram, Modifier, Icons.AutoMirrored.Filled.Send, "Telegram")()
            Spacer(Modifier.width(12.dp))
            SettingsButtonsLambda("Поддержка в Telegram", "Напишите нам, если что-то не работает", 1)()
        }
        Spacer(Modifier.height(20.dp))
        // onBack is the log out; the screen itself clears nothing.
        OutlinedAccentButton(text = "Выйти", onClick = onBack, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        // The version name and code, and the sing-box and tun2socks versions, all come from the
        // settings state.
        SettingsButtonsLambda("Версия ${settings.appVersion} (${settings.appVersionCode})", "sing-box ${settings.singBoxVersion} · tun2socks ${settings.tun2socksVersion}", 0)()
        Spacer(Modifier.height(24.dp))
    }
}

/** A clickable card row of the settings and routing screens. */
@Composable
internal fun LinkCard(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Clipping before the background and clickable keeps both the fill and the ripple inside the
    // rounded shape; padding after clickable makes the padding part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.onBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** The key (mode 0) or the subscription link (mode 1) with its copy button, the HWID and the version. */
@Composable
fun inlineAboutCard(accessKey: String, mode: Int, subscriptionUrl: String, hwid: String, appVersion: String, onAction: SettingsActions) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(ThemeColors.onBackground)
            .padding(16.dp),
    ) {
        // Any mode other than 1 shows the key, for both the label and the value.
        Text(if (mode == 1) "Ссылка на подписку" else "Ключ доступа", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // One line with an ellipsis, so a long link is cut off instead of making the card
            // taller.
            Text(
                if (mode == 1) subscriptionUrl else accessKey,
                modifier = Modifier.weight(1f),
                color = ThemeColors.white,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // The copy button runs the caller's action, whose kind follows the mode this card was
            // given.
            SocialButton(onAction, Modifier, Icons.Filled.ContentCopy, "Копировать")
        }
        Spacer(Modifier.height(8.dp))
        // A tap on the HWID line copies it (kind 0, from the same settings as the copy button).
        Text("HWID: $hwid", modifier = Modifier.clickable(onClick = SettingsActions(onAction.context, onAction.settings, 0)), color = ThemeColors.warning, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        Text("Версия $appVersion", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
    }
}

/** A centred title with a small line under it. */
@Composable
fun SettingsButton(title: String, message: String) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        Text(message, color = ThemeColors.textMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/** A link row's title and line, with the arrow at the end. */
@Composable
fun ActionRow(title: String, message: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ThemeColors.white, style = MaterialTheme.typography.titleSmall)
            Text(message, color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = ThemeColors.warning)
    }
}

/** A round icon button. */
@Composable
fun SocialButton(onClick: () -> Unit, modifier: Modifier, icon: ImageVector, contentDescription: String) {
    // The caller's modifier comes first, so its modifiers act before the fixed 40dp size and
    // circular clip.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(ThemeColors.onSurfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp), tint = ThemeColors.LocalThemeColors.current)
    }
}

/** The QR card's choice: the key (unchecked) or the subscription link (checked). */
@Composable
fun QrSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(ThemeColors.onSurfaceVariant),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The highlighted segment is the one whose value equals checked; the callback receives 1
        // for the link segment and 0 for the key segment.
        listOf("Ключ" to false, "Ссылка" to true).forEach { (label, value) ->
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (checked == value) ThemeColors.LocalThemeColors.current else Color.Transparent)
                    .clickable(onClick = BooleanCallbackAction(onCheckedChange, if (value) 1 else 0))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = ThemeColors.white,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** The accent colours as swatches; the chosen one is ringed. */
@Composable
fun AccentColorPicker(selectedColor: Long, onColorSelected: (Any?) -> Any?) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Swatches are matched to selectedColor by Long equality, so a stored colour not in
        // accentColors rings none of them.
        accentColors.forEach { color ->
            ColorSwatchLambda(color, { onColorSelected(color) }, color == selectedColor)()
        }
    }
}

/**
 * One round 36dp swatch of accentColor; a selected swatch gets a 3dp white ring, and an unselected
 * one gets a zero-width transparent border.
 */
@Composable
fun ColorSwatch(accentColor: Long, selected: Boolean, onClick: () -> Unit) {
    // The border comes after the clip and the background, so it is drawn on the circle's edge over
    // the colour.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color(accentColor))
            .border(if (selected) 3.dp else 0.dp, if (selected) ThemeColors.white else Color.Transparent, CircleShape)
            .clickable(onClick = onClick),
    )
}
