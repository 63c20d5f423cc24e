/*
 * Draws a rounded server card from parameters alone. A header row holds an optional flag, the
 * title and subtitle, and an optional right column with an auto-select badge and a latency
 * readout. Below it sits one full-width action button picked from ConnectionState. The card keeps
 * no state of its own and reports taps only through onClick. AutoBadge is the label shown in that
 * right column when isAutoSelect is true.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors.LocalThemeColors
import app.theme.ThemeColors

/**
 * A latencyMs below zero, including the default -1, hides the latency readout entirely. The
 * caller's modifier is applied before the card's own fillMaxWidth, clip, background and padding.
 */
@Composable
fun ServerCard(
    title: String,
    subtitle: String,
    countryCode: String,
    statusColor: Color,
    state: ConnectionState,
    onClick: () -> Unit,
    latencyMs: Long = -1L,
    isAutoSelect: Boolean = false,
    autoSelectSearching: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(ThemeColors.onBackground)
            .padding(16.dp)
    ) {
        // Top row: flag image on left, info on right
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flag and its 14dp gap appear only for a non-blank countryCode, so without one
            // the title starts at the left edge.
            if (!countryCode.isBlank()) {
                ServerLogo(countryCode, title, width = 42.dp, height = 30.dp)
                Spacer(modifier = Modifier.width(14.dp))
            }
            // weight(1f) gives the title column all width left over after the flag and right
            // column, so a long title is cut to one ellipsized line instead of pushing the badge
            // or latency out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = ThemeColors.fontPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank subtitle adds no second line, so the header shrinks to the title alone.
                if (!subtitle.isBlank()) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = ThemeColors.warning,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Right side: auto badge and latency with status dot
            if (isAutoSelect || latencyMs >= 0L) {
                // This column is composed only when there is a badge or a latency to show, with
                // the badge stacked above the latency row and right-aligned.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    if (isAutoSelect) {
                        AutoBadge()
                    }
                    if (latencyMs >= 0L) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Latency under 1000 ms is shown in milliseconds, and larger values
                            // use integer division into whole seconds. For example, 999 shows as
                            // 999 ms and 1500 shows as 1 s.
                            Text(
                                text = when {
                                    latencyMs < 0L -> "—"
                                    latencyMs < 1000L -> "${latencyMs} мс"
                                    else -> "${latencyMs / 1000} с"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = ThemeColors.warning
                            )
                            // The dot colour comes straight from statusColor and is not derived
                            // from latencyMs here.
                            StatusDot(color = statusColor, size = 10.dp)
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Button at bottom
        when (state) {
            ConnectionState.DISCONNECTED -> {
                PrimaryButton(
                    text = "Подключиться",
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // While connecting or switching, the button is disabled, shows a loading state and has
            // an empty click handler, so onClick cannot fire. Its label depends on
            // autoSelectSearching.
            ConnectionState.CONNECTING, ConnectionState.SWITCHING -> {
                PrimaryButton(
                    text = if (autoSelectSearching) "Поиск быстрейшего…" else "Подключение…",
                    onClick = {},
                    enabled = false,
                    loading = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // DISCONNECTING keeps the same enabled button as CONNECTED. The same onClick also
            // serves the DISCONNECTED button, so the caller must decide from the state whether a
            // tap connects or disconnects.
            ConnectionState.CONNECTED, ConnectionState.DISCONNECTING -> {
                OutlinedAccentButton(
                    text = "Отключиться",
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Has no parameters and draws a fixed label on a 6dp-rounded background with small padding.
 */
@Composable
fun AutoBadge() {
    Text(
        text = "АВТО",
        style = MaterialTheme.typography.labelSmall,
        color = LocalThemeColors.current,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(ThemeColors.onSurfaceVariant)
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
