/*
 * Builds the home screen in Compose. HomeScreen collects the view model's UI state, shows a
 * subscription header above the connection content, and turns a tap on the connect button into a
 * server toggle intent. HomeContent works out the status, server title, ping colour and related
 * strings from the connection state, the current server and the auto-select flag, then passes them
 * to StatusPanel and ServerCard. SubscriptionHeader formats expiry and remaining traffic from
 * epoch-second timestamps and byte counts. The panel's expanded flag is the only local state, and
 * subscription refreshes go through the view model on resume and when the refresh box is tapped.
 */
package app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norviro.app.MainActivity
import com.norviro.app.data.model.Server
import com.norviro.app.data.model.SubscriptionStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.ui.components.ConnectionState
import app.ui.components.RadarBackground
import app.ui.components.ServerCard
import app.ui.components.StatusPanel
import app.theme.ThemeColors
import app.theme.ThemeColors.LocalThemeColors
import kotlinx.coroutines.launch

/**
 * Содержимое кнопки подключения внутри [RadarBackground].
 */
@Composable
private fun ConnectButtonContent(
    connectionState: ConnectionState,
    onToggle: () -> Unit
) {
    // The circle is painted twice, once as a modifier background and once as the button's
    // container colour, both with the surface colour, so the 4 dp border in the theme colour is
    // what outlines it. At 220 dp it fits inside the 280 dp radar that HomeContent draws around
    // it.
    Button(
        onClick = onToggle,
        modifier = Modifier
            .padding(0.dp)
            .size(220.dp)
            .background(ThemeColors.surface, CircleShape)
            .border(4.dp, LocalThemeColors.current, CircleShape),
        colors = ButtonDefaults.buttonColors(
            containerColor = ThemeColors.surface
        ),
        shape = CircleShape
    ) {
        // The label covers all five states: CONNECTED offers to switch off, DISCONNECTED offers to
        // switch on, and the three transitional states all show the same wait label.
        Text(
            text = when (connectionState) {
                ConnectionState.CONNECTED -> "ОТКЛ"
                ConnectionState.CONNECTING -> "ЖДИТЕ"
                ConnectionState.SWITCHING -> "ЖДИТЕ"
                ConnectionState.DISCONNECTING -> "ЖДИТЕ"
                ConnectionState.DISCONNECTED -> "ВКЛ"
            },
            style = MaterialTheme.typography.headlineLarge,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Основной контент главного экрана.
 */
@Composable
fun HomeContent(
    connectionState: ConnectionState,
    currentServer: Server?,
    isAutoSelecting: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier
) {
    // The panel starts expanded. The flag is held with plain remember rather than saved state, so
    // it returns to true whenever this content is composed from scratch.
    var expanded by remember { mutableStateOf(true) }

    // Computed status text
    val statusText = when {
        // Auto-selection is checked first, so it overrides whatever the connection state says.
        // DISCONNECTING has no branch and falls through to the empty string.
        isAutoSelecting -> "Поиск быстрейшего сервера…"
        connectionState == ConnectionState.CONNECTED -> "Подключено"
        connectionState == ConnectionState.CONNECTING -> "Подключение…"
        connectionState == ConnectionState.SWITCHING -> "Переключение…"
        connectionState == ConnectionState.DISCONNECTED -> "Отключено"
        else -> ""
    }
    // Only DISCONNECTED uses the warning colour; every active or transitional state uses the
    // current theme colour.
    val statusColor = when (connectionState) {
        ConnectionState.CONNECTED -> LocalThemeColors.current
        ConnectionState.CONNECTING -> LocalThemeColors.current
        ConnectionState.SWITCHING -> LocalThemeColors.current
        ConnectionState.DISCONNECTING -> LocalThemeColors.current
        ConnectionState.DISCONNECTED -> ThemeColors.warning
    }
    // The protocol and security labels are filled only while connected, with a dash when no server
    // is known, and are empty in every other state.
    val protocolText = when (connectionState) {
        ConnectionState.CONNECTED -> currentServer?.protocolName ?: "—"
        else -> ""
    }
    val securityText = when (connectionState) {
        ConnectionState.CONNECTED -> currentServer?.securityName ?: "—"
        else -> ""
    }

    // Computed server title
    val statusIsConnected = connectionState == ConnectionState.CONNECTED
    // Together with statusIsConnected this drives the radar's active flag. DISCONNECTING counts as
    // neither, so the radar goes inactive while disconnecting.
    val statusIsTransient = connectionState == ConnectionState.CONNECTING ||
            connectionState == ConnectionState.SWITCHING
    val serverTitle = when {
        statusIsConnected && currentServer != null -> {
            // A blank display name falls back to the protocol name. The title is then the part
            // before the first comma, hyphen or middle dot, trimmed, so "Germany - Frankfurt"
            // becomes "Germany". If that part is blank, as with " - Frankfurt", the whole raw name
            // is kept.
            val raw = currentServer.cleanDisplayName.ifBlank { currentServer.protocolName }
            raw.split(",", "-", "·").firstOrNull()?.trim().let {
                if (it.isNullOrBlank()) raw else it
            }
        }
        // Auto-selection only sets the title when not already connected with a server, because the
        // connected branch is checked first.
        isAutoSelecting -> "Поиск страны…"
        connectionState == ConnectionState.CONNECTING -> "Подключение…"
        connectionState == ConnectionState.SWITCHING -> "Переключение…"
        else -> "Автовыбор"
    }
    val serverSubtitle = when {
        statusIsConnected && currentServer != null -> currentServer.protocolDescription
        else -> ""
    }
    val countryIso = when {
        statusIsConnected && currentServer != null -> currentServer.countryCode
        else -> ""
    }
    // -1 marks the absence of a ping, both for the card and for the colour scale below.
    val pingMs = when {
        statusIsConnected && currentServer != null -> currentServer.pingMs
        else -> -1L
    }
    // The thresholds are half-open. Under 100 ms gets info, 100 to 249 ms gets orange, and 250 ms
    // or more gets red, so a connected server at 180 ms shows orange. A negative ping, or no
    // connection, gives warning.
    val pingColor = when {
        !statusIsConnected || currentServer == null -> ThemeColors.warning
        pingMs < 0 -> ThemeColors.warning
        pingMs < 100 -> ThemeColors.info
        pingMs < 250 -> ThemeColors.orange
        else -> ThemeColors.red
    }
    // This is true in every case except connected with a known server, and it is passed to
    // ServerCard as isAutoSelect.
    val serverEnabled = !(statusIsConnected && currentServer != null)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The two weighted spacers split the leftover height equally, keeping the radar button
        // centred between the top of this column and the panels below it.
        Spacer(Modifier.weight(1f))

        // Кнопка подключения
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            RadarBackground(
                size = 280.dp,
                active = statusIsConnected || statusIsTransient
            ) {
                ConnectButtonContent(
                    connectionState = connectionState,
                    onToggle = onToggle
                )
            }
        }

        Spacer(Modifier.weight(1f))

        // Панель подключения
        StatusPanel(
            expanded = expanded,
            onToggleExpanded = { expanded = !expanded },
            statusText = statusText,
            statusColor = statusColor,
            protocolText = protocolText,
            securityText = securityText
        )

        // The server card below reuses onToggle as its click handler, so tapping it connects or
        // disconnects exactly as the round button does.
        Spacer(Modifier.height(12.dp))

        // Панель сервера
        ServerCard(
            title = serverTitle,
            subtitle = serverSubtitle,
            countryCode = countryIso,
            statusColor = pingColor,
            state = connectionState,
            onClick = onToggle,
            latencyMs = pingMs,
            isAutoSelect = serverEnabled,
            autoSelectSearching = isAutoSelecting
        )

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The view model defaults to the one that viewModel() scopes to the current owner. The activity is
 * only passed through, so that the toggle intent can carry it.
 */
@Composable
fun HomeScreen(
    activity: MainActivity,
    onNavigate: () -> Unit,
    homeViewModel: HomeViewModel = viewModel()
) {
    // Each new uiState emission recomposes the screen. The toggle lambda reads uiState through
    // this delegate, so it sees the value that is current at the moment of each read.
    val uiState by homeViewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // The effect is keyed on the lifecycle owner, so if the owner changes, the old observer is
    // removed in onDispose before a new one is added. Subscription data is refreshed on every
    // ON_RESUME. Adding an observer replays lifecycle events up to the current state, so a refresh
    // also fires when the screen enters composition while already resumed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                homeViewModel.refreshSubscriptionNow()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Subscription header (compact)
        SubscriptionHeader(
            title = uiState.subscriptionTitle,
            usedBytes = uiState.subscriptionUsedBytes,
            totalBytes = uiState.subscriptionTotalBytes,
            expireAt = uiState.subscriptionExpireAt,
            status = uiState.subscriptionStatus,
            lastFetchAt = uiState.subscriptionLastFetchAt,
            isRefreshingSubscription = uiState.isRefreshingSubscription,
            onRefreshSubscription = { homeViewModel.refreshSubscriptionNow() }
        )

        // Weight 1 gives HomeContent all the height left under the header, which its own weighted
        // spacers then divide.
        HomeContent(
            connectionState = uiState.connectionState,
            currentServer = uiState.currentServer,
            isAutoSelecting = uiState.isAutoSelecting,
            onToggle = {
                if (!uiState.isAutoSelecting) {
                    // Taps are ignored while auto-selection runs. The target is the current
                    // server. If there is none and the server list is empty, it is the result of
                    // autoSelectBestServer, which becomes null on failure. Otherwise it is the
                    // first server in the list.
                    scope.launch {
                        val targetServer = uiState.currentServer
                            ?: if (uiState.servers.isEmpty()) {
                                // Серверов ещё нет — выбираем автоматически
                                homeViewModel.autoSelectBestServer()
                                    .getOrNull()
                            } else {
                                // Сервер не выбран — берём первый доступный
                                uiState.servers.first()
                            }
                        // If no target was found, nothing is sent. The connection state is read
                        // after any auto-selection has finished, so the intent carries the state
                        // at send time rather than at tap time.
                        targetServer?.let { server ->
                            homeViewModel.handleUserIntent(
                                UserEvent.ServerToggled(
                                    serverId = server.id,
                                    currentConnectionState = uiState.connectionState,
                                    activity = activity,
                                )
                            )
                        }
                    }
                }
            },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Shows the title, the last fetch time, an expiry and traffic summary, and a refresh control. All
 * timestamps are Unix seconds and are multiplied by 1000 before they are formatted as dates.
 */
@Composable
fun SubscriptionHeader(
    title: String,
    expireAt: Long,
    usedBytes: Long,
    totalBytes: Long,
    status: SubscriptionStatus,
    lastFetchAt: Long,
    isRefreshingSubscription: Boolean,
    onRefreshSubscription: () -> Unit
) {
    // A blank title is replaced by a fixed default name.
    val safeTitle = title.ifBlank { "NorviRo" }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(ThemeColors.surfaceVariant)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Icon
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(LocalThemeColors.current.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.CalendarToday,
                contentDescription = null,
                tint = LocalThemeColors.current,
                modifier = Modifier.size(20.dp)
            )
        }

        Spacer(Modifier.width(12.dp))

        // Title + status
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = safeTitle,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = ThemeColors.primary
                )
                // The fetch time appears only when it is positive, so 0 means it is hidden. It is
                // formatted as day.month.year hour:minute in the Russian locale.
                if (lastFetchAt > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = if (lastFetchAt <= 0L) "" else {
                            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(
                                Date(lastFetchAt * 1000L)
                            )
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = ThemeColors.success
                    )
                }
            }
            Spacer(Modifier.height(2.dp))

            // EXPIRED, OUT_OF_TRAFFIC and DISABLED get fixed messages. Any other status builds a
            // summary of up to two parts joined by a middle dot. If both the expiry and the
            // traffic limit are zero or negative, a plain active message is shown instead.
            val statusText = when (status) {
                SubscriptionStatus.EXPIRED -> "Подписка истекла"
                SubscriptionStatus.OUT_OF_TRAFFIC -> "Закончился трафик"
                SubscriptionStatus.DISABLED -> "Подписка отключена"
                else -> {
                    val parts = mutableListOf<String>()
                    if (expireAt > 0) {
                        // Remaining seconds are clamped at zero and toDays truncates. So 3 days
                        // and 23 hours left yields 3, and a date already passed yields 0, which is
                        // shown as expiring today.
                        val secondsLeft = (expireAt - System.currentTimeMillis() / 1000L).coerceAtLeast(0L)
                        val daysLeft = TimeUnit.SECONDS.toDays(secondsLeft)
                        val dateStr = SimpleDateFormat("d MMM yyyy", Locale("ru")).format(Date(expireAt * 1000L))
                        parts.add(when {
                            daysLeft <= 0 -> "истекает сегодня"
                            daysLeft == 1L -> "1 день · до $dateStr"
                            daysLeft < 30 -> {
                                // Склонение слова «день» по числу
                                val lastDigit = daysLeft % 10
                                val lastTwoDigits = daysLeft % 100
                                val dayNoun = if (lastDigit == 1L && lastTwoDigits != 11L) {
                                    "день"
                                } else if (lastDigit in 2L..4L && lastTwoDigits !in 12L..14L) {
                                    "дня"
                                } else {
                                    "дней"
                                }
                                "${daysLeft} ${dayNoun} · до $dateStr"
                            }
                            else -> "до $dateStr"
                        })
                    }
                    if (totalBytes > 0) {
                        // Remaining traffic is clamped at zero when usage exceeds the limit. Units
                        // step by 1024: under 1024 bytes the raw count is shown, then whole KB,
                        // whole MB, and GB with one decimal. For example, 5,000,000 bytes is about
                        // 4.77 MB and shows as "5 МБ". Locale.US keeps a dot as the decimal
                        // separator.
                        val remaining = (totalBytes - usedBytes).coerceAtLeast(0L)
                        val remainingText = if (remaining < 1024L) {
                            "$remaining Б"
                        } else {
                            val kilobytes = remaining / 1024.0
                            if (kilobytes < 1024.0) {
                                String.format(Locale.US, "%.0f КБ", kilobytes)
                            } else {
                                val megabytes = kilobytes / 1024.0
                                if (megabytes < 1024.0) {
                                    String.format(Locale.US, "%.0f МБ", megabytes)
                                } else {
                                    String.format(Locale.US, "%.1f ГБ", megabytes / 1024.0)
                                }
                            }
                        }
                        parts.add("${remainingText} осталось")
                    }
                    if (parts.isEmpty()) "Подписка активна" else parts.joinToString(" · ")
                }
            }

            Text(
                text = statusText,
                style = MaterialTheme.typography.bodySmall,
                color = when {
                    // Statuses whose isBlocking is true use tertiary. Otherwise, with an expiry
                    // set, three or fewer whole days left turns the text red, including a date
                    // already passed, which clamps to 0. Anything else uses warning.
                    status.isBlocking -> ThemeColors.tertiary
                    expireAt > 0 -> {
                        val days = TimeUnit.SECONDS.toDays(
                            (expireAt - System.currentTimeMillis() / 1000L).coerceAtLeast(0)
                        )
                        if (days in 0..3L) ThemeColors.red else ThemeColors.warning
                    }
                    else -> ThemeColors.warning
                }
            )
        }

        Spacer(Modifier.width(8.dp))
        // Refresh
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ThemeColors.surface)
                .clickable(enabled = !isRefreshingSubscription, onClick = onRefreshSubscription),
            contentAlignment = Alignment.Center
        ) {
            // While a refresh runs, the box's click is disabled and a spinner replaces the refresh
            // icon, so repeated taps here cannot start another refresh.
            if (isRefreshingSubscription) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = LocalThemeColors.current
                )
            } else {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = "Обновить подписку",
                    tint = LocalThemeColors.current,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }

}
