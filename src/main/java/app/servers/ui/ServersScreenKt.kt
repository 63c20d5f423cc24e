/*
 * Draws the server list screen with Jetpack Compose. The screen has a header with
 * subscription-refresh and ping-all buttons, an optional refresh-notice banner, an auto-connect
 * row, an optional error box, and then either an empty-state message or a lazy list whose content
 * ServerListBuilder supplies. ServersScreen collects the view model's state flow once. It passes
 * plain flags and values from that state to the small composables, and passes the State object
 * itself to DelayedDismissJob and ServerListBuilder. AutoRow, PingAllButton and RefreshButton each
 * ignore taps while their busy flag is set, and show a spinner in place of their icon. Latency in
 * a row is coloured by pingColor.
 */
package app.servers.ui

import routing.RoutingActionDispatcher
import app.subscription.ui.CallbackLambda
import app.subscription.ui.ServerScreenActions
import app.servers.ui.ServerScreenActions as ServerListAction
import app.theme.ThemeColors
import app.ui.components.StatusDot
import app.ui.components.ServerLogo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norviro.app.MainActivity
import com.norviro.app.data.model.Server

/**
 * Auto-connect entry. While searching is true the click modifier is disabled, so repeated taps
 * cannot re-trigger onClick. The icon and the title switch to their busy form, but the subtitle
 * stays the same.
 */
@Composable
fun AutoRow(searching: Boolean, onClick: CallbackLambda) {
    // clip comes before background so the fill takes the rounded shape. clickable comes before
    // padding so the whole padded area receives taps, not just the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.onBackground)
            .clickable(enabled = !searching, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon tile: the theme accent at 18% alpha forms a tinted backdrop behind a full-strength
        // accent glyph or spinner.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(ThemeColors.LocalThemeColors.current.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the bolt icon rather than overlaying it. At 18 dp against the
            // icon's 20 dp, it sits inside the same 36 dp tile.
            if (searching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = ThemeColors.LocalThemeColors.current,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Bolt,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ThemeColors.LocalThemeColors.current,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the 36 dp tile and the 12 dp
        // spacer. That bounded width is what lets the single-line subtitle ellipsize instead of
        // widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (searching) "Поиск быстрейшего…" else "Авто-подключение",
                color = ThemeColors.LocalThemeColors.current,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The subtitle is capped at one line, so on narrow screens it is cut with an ellipsis
            // rather than wrapping, and the row height stays constant.
            Text(
                "Подключим к самому быстрому серверу (без РФ)",
                color = ThemeColors.warning,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Header button. The caller feeds it state.isPinging as searching. It does not fill the width, so
 * its size follows its content, and that size changes when the label swaps between idle and busy
 * text.
 */
@Composable
fun PingAllButton(searching: Boolean, onClick: ServerListAction) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(ThemeColors.onSurfaceVariant)
            .clickable(enabled = !searching, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (searching) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = ThemeColors.LocalThemeColors.current,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.NetworkCheck,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ThemeColors.LocalThemeColors.current,
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(
            if (searching) "Замер…" else "Пинг",
            color = ThemeColors.LocalThemeColors.current,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Round, icon-only button; the caller passes state.isRefreshingSubscription as searching. Only the
 * idle icon has a content description, so the spinner state carries no spoken label.
 */
@Composable
fun RefreshButton(searching: Boolean, onClick: ServerListAction) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(ThemeColors.onSurfaceVariant)
            .clickable(enabled = !searching, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (searching) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = ThemeColors.LocalThemeColors.current,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Обновить подписку",
                modifier = Modifier.size(18.dp),
                tint = ThemeColors.LocalThemeColors.current,
            )
        }
    }
}

/**
 * Dismissible banner showing the result of a subscription refresh. The four when expressions have
 * no else branch, so each must cover Success, SubscriptionLost and Failure; a new notice kind has
 * to be added to all four. Tapping anywhere on the row calls onDismiss. The trailing close icon
 * has no handler of its own.
 */
@Composable
fun RefreshNoticeBanner(notice: RefreshNotice, onDismiss: RoutingActionDispatcher) {
    val color =
        when (notice) {
            is Success -> ThemeColors.info
            is SubscriptionLost -> ThemeColors.orange
            is Failure -> ThemeColors.red
        }
    val text =
        when (notice) {
            is Success -> "Подписка успешно обновлена"
            is SubscriptionLost -> "Подписка утеряна"
            is Failure -> "Не удалось обновить подписку"
        }
    // Only the two non-success kinds carry a message. For Success, detail is null, so the detail
    // line and its 2 dp spacer below are skipped.
    val detail =
        when (notice) {
            is Success -> null
            is SubscriptionLost -> notice.message
            is Failure -> notice.message
        }
    val icon =
        when (notice) {
            is Success -> Icons.Filled.CheckCircle
            is SubscriptionLost -> Icons.Filled.ErrorOutline
            is Failure -> Icons.Filled.WarningAmber
        }
    // The background is the notice colour at 12% alpha. The icon, title and close glyph drawn in
    // the full colour stand out against this faint tint of the same hue.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(color.copy(alpha = 0.12f))
            .clickable(onClick = onDismiss)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text,
                color = color,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            if (detail != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    detail,
                    color = ThemeColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Скрыть",
            modifier = Modifier.size(16.dp),
            tint = color,
        )
    }
}

/**
 * Entry composable for the screen. By default the view model comes from viewModel(), so
 * recompositions under the same owner reuse one instance.
 */
@Composable
fun ServersScreen(activity: MainActivity, viewModel: ServersViewModel = viewModel()) {
    // The State object is kept apart from the delegated value below because DelayedDismissJob and
    // ServerListBuilder take the State itself rather than a snapshot of its value.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    // onAuto goes to AutoRow and onSelect goes to ServerListBuilder. Each is built from the
    // activity and the view model together with an integer that is passed through unchanged.
    val onAuto = CallbackLambda(7, activity, viewModel)
    val onSelect = ServerScreenActions(3, activity, viewModel)
    // Keyed on refreshNotice. Each time the notice changes, Compose cancels the running coroutine
    // and starts a new DelayedDismissJob, so only the latest notice has a live job. The job is
    // also cancelled when the screen leaves composition.
    LaunchedEffect(state.refreshNotice) { DelayedDismissJob(viewModel, uiState).run() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Список серверов",
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp),
                color = ThemeColors.white,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            // Each header control gets its own ServerListAction on the same view model with a
            // distinct integer: 0 here, 1 for ping and 2 for the error box.
            RefreshButton(state.isRefreshingSubscription, ServerListAction(viewModel, 0))
            Spacer(Modifier.width(8.dp))
            PingAllButton(state.isPinging, ServerListAction(viewModel, 1))
        }
        // Copied into a local so the null check can smart-cast it; state is a delegated property
        // and cannot be smart-cast directly.
        val refreshNotice = state.refreshNotice
        if (refreshNotice != null) {
            Spacer(Modifier.height(4.dp))
            // The dismiss handler is a RoutingActionDispatcher bound to viewModel. Its arguments
            // name ServersViewModel's dismissRefreshNotice, which the descriptor string marks as
            // taking no arguments and returning nothing.
            RefreshNoticeBanner(
                refreshNotice,
                RoutingActionDispatcher(
                    0,
                    viewModel,
                    ServersViewModel::class.java,
                    "dismissRefreshNotice",
                    "dismissRefreshNotice()V",
                    0,
                    2,
                ),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The auto row's spinner follows isAutoConnecting, which is separate from the refresh and
        // ping flags, so several busy indicators can show at once.
        AutoRow(state.isAutoConnecting, onAuto)
        // The error box is tappable as a whole through ServerListAction with integer 2.
        // errorMessage has no line limit, so a long message wraps and pushes the list down.
        val errorMessage = state.errorMessage
        if (errorMessage != null) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ThemeColors.onSurfaceVariant)
                    .clickable(onClick = ServerListAction(viewModel, 2))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    errorMessage,
                    color = ThemeColors.orange,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // filtered is the list actually shown. When it is empty, the message inside tells apart an
        // empty source list from one filtered down to nothing.
        if (state.filtered.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Nothing loaded at all vs. nothing left after filtering
                Text(
                    if (state.servers.isEmpty()) "Серверы пока недоступны" else "Ничего не найдено",
                    color = ThemeColors.warning,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // The list fills the remaining height. Its items come from ServerListBuilder, which
            // receives the State object rather than a snapshot, together with onSelect and the
            // view model.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                content = ServerListBuilder(uiState, onSelect, viewModel),
            )
        }
    }
}

/**
 * One server row. The caller's modifier is applied first, and the clip, click area and selected
 * background are added after it. The shortened name comes from splitting on comma, hyphen or
 * middle dot; split always returns at least one element. For example, "Germany - Frankfurt" yields
 * "Germany". ", Paris" has a blank first segment, so the whole name is used instead.
 */
@Composable
fun LazyItemScope.CountryRow(
    server: Server,
    isFavorite: Boolean,
    isSelected: Boolean,
    onRowClick: () -> Unit,
    onFavoriteClick: ServerActionHandler,
    modifier: Modifier,
) {
    // First segment of the display name, else the whole name, else the protocol name
    val displayName =
        server.cleanDisplayName
            .split(*arrayOf(",", "-", "·"))
            .firstOrNull()
            ?.trim()
            ?.takeIf { !it.isBlank() }
            ?: server.cleanDisplayName.takeIf(String::isNotBlank)
            ?: server.protocolName
    val protocolDescription = server.protocolDescription
    // Selected rows get a filled background and a bold accent title, while unselected rows stay
    // transparent. clip precedes clickable so the press ripple stays within the 16 dp rounded
    // corners.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onRowClick)
            .background(if (isSelected) ThemeColors.onSurfaceVariant else Color.Transparent)
            .padding(start = 8.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ServerLogo receives the shortened displayName, not the full name, alongside the country
        // code.
        ServerLogo(server.countryCode, displayName, width = 40.dp, height = 28.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                color = if (isSelected) ThemeColors.LocalThemeColors.current else ThemeColors.white,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = protocolDescription,
                color = ThemeColors.warning,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // A negative ping shows as a dash, and a ping under 1000 is shown in milliseconds.
            // Anything else becomes whole seconds by integer division, so 1500 shows "1 с" and
            // 2999 shows "2 с".
            val formattedPing =
                when {
                    server.pingMs < 0L -> "—"
                    server.pingMs < 1000L -> "${server.pingMs} мс"
                    else -> "${server.pingMs / 1000} с"
                }
            Text(
                text = formattedPing,
                color = pingColor(server.pingMs),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(2.dp))
            // The dot uses the same pingColor call as the text, so the text and the dot always
            // agree in colour.
            StatusDot(pingColor(server.pingMs), size = 8.dp)
        }
        Spacer(Modifier.width(8.dp))
        // The star has its own clickable inside the row. A tap on it is handled by this inner
        // handler and calls onFavoriteClick, rather than the row's onRowClick.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onFavoriteClick),
            contentAlignment = Alignment.Center,
        ) {
            // A favourite shows the filled star in the accent colour; otherwise the outlined star
            // is tinted with ThemeColors.error.
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarOutline,
                contentDescription = "Избранное",
                modifier = Modifier.size(22.dp),
                tint = if (isFavorite) ThemeColors.LocalThemeColors.current else ThemeColors.error,
            )
        }
    }
}

// Latency colour: unknown, fast, medium, slow
fun pingColor(ms: Long): Color =
    when {
        // Thresholds are half-open, checked in order: a negative value is unmeasured, 0–99 ms maps
        // to info, 100–249 ms to orange, 250 ms and above to red. So 99 gives info, 100 gives
        // orange and 250 gives red.
        ms < 0L -> ThemeColors.warning
        // Because the negative case is checked first, a server that CountryRow shows as a dash
        // always gets the warning colour, never info.
        ms < 100L -> ThemeColors.info
        ms < 250L -> ThemeColors.orange
        else -> ThemeColors.red
    }
