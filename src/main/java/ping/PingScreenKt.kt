/*
 * Builds a Compose screen where the user picks how network latency is measured and which address
 * is probed. PingScreen collects the view model's settings flow and passes the method and target
 * down to MethodPicker and a text field. Chip taps, text edits and the reset button go back
 * through setMethod, setTarget and resetToDefault, so the screen keeps no copy of its own and only
 * redraws what the flow emits. Leaving the composition calls stop on the view model. Header and
 * MethodChip hold no state and are driven entirely by their parameters.
 */
package ping

import app.session2.NavigationCallback
import app.theme.ThemeColors
import app.ui.components.AppTextField
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.galtator.DEFAULT_PING_TARGET
import net.galtator.PingMethod

/**
 * Top bar with a back button and a title block; onBack is wired straight into the button's
 * clickable, so navigation is whatever the caller's callback does.
 */
@Composable
internal fun Header(onBack: NavigationCallback) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clip comes before background and clickable, so both the fill and the touch ripple stay
        // inside the 12dp rounded corners.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ThemeColors.onSurfaceVariant)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад",
                modifier = Modifier.size(20.dp), tint = ThemeColors.white
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the titles all the width left after the 40dp button and 12dp spacer, so
        // long text wraps instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Пинг",
                color = ThemeColors.white,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "Способ и цель проверки сети",
                color = ThemeColors.warning,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Takes the modifier from the caller so MethodPicker can hand each chip an equal weight; selection
 * comes only from the selected flag, never from local state.
 */
@Composable
internal fun MethodChip(
    modifier: Modifier, text: String, selected: Boolean, onClick: () -> Unit
) {
    // A selected chip is filled with the accent colour at 18% opacity behind text in the full
    // accent colour; unselected chips use a neutral fill and a muted text colour.
    val bg = if (selected) ThemeColors.LocalThemeColors.current.copy(alpha = 0.18f) else ThemeColors.onBackground
    val fg = if (selected) ThemeColors.LocalThemeColors.current else ThemeColors.warning
    Box(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Font weight changes with selection too, so the chosen chip differs by more than colour
        // alone.
        Text(
            text = text,
            color = fg,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

// 2x2 grid of method chips.
@Composable
internal fun MethodPicker(selected: PingMethod, onSelect: (PingMethod) -> Unit) {
    // Order matters: entries 0–1 fill the top row and 2–3 the bottom row through fixed subList
    // indices, so this list needs at least four entries and any past the fourth are never shown.
    val options = listOf(
        Pair(PingMethod.PROXY_GET, "Прокси (GET)"),
        Pair(PingMethod.PROXY_HEAD, "Прокси (HEAD)"),
        Pair(PingMethod.TCP, "TCP"),
        Pair(PingMethod.ICMP, "ICMP"),
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip compares its method with selected, so at most one chip is highlighted, and
            // weight(1f) splits the row evenly between the two.
            options.subList(0, 2).forEach { (method, label) ->
                MethodChip(
                    selected = selected == method,
                    text = label,
                    onClick = { onSelect(method) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            options.subList(2, 4).forEach { (method, label) ->
                MethodChip(
                    selected = selected == method,
                    text = label,
                    onClick = { onSelect(method) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * The default viewModel() ties the view model to the nearest ViewModelStoreOwner, so its settings
 * outlive recomposition for as long as that owner lives.
 */
@Composable
fun PingScreen(
    onBack: NavigationCallback,
    viewModel: PingViewModel = viewModel(),
) {
    // Every emission from settings recomposes the screen with the new method and target.
    val state by viewModel.settings.collectAsState()
    // Keyed on Unit, this effect is set up once per entry into the composition and calls stop when
    // the screen leaves it, for example after navigating back.
    DisposableEffect(Unit) { onDispose { viewModel.stop() } }

    // background is applied before verticalScroll, so it fills the whole screen, while the
    // horizontal padding is applied to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Header(onBack)

        Text(
            "Способ измерения",
            modifier = Modifier.padding(bottom = 8.dp),
            color = ThemeColors.white, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall
        )
        MethodPicker(selected = state.method, onSelect = viewModel::setMethod)

        Spacer(Modifier.height(8.dp))
        // The when has no else branch, so it must cover every PingMethod value; adding a value
        // fails to compile until a hint is added here.
        val methodHint = when (state.method) {
            PingMethod.TCP -> "Прямой TCP-handshake до host:port (для серверов VPN — до их адреса)."
            PingMethod.ICMP -> "Системный ping. Часть сетей режет ICMP — тогда метрика будет нулевой."
            PingMethod.PROXY_GET -> "HTTP GET через активный SOCKS-прокси (xray). Если VPN выключен — прямой запрос."
            PingMethod.PROXY_HEAD -> "HEAD-запрос: меньше трафика, корректный TTFB. Идёт через прокси, если активен."
        }
        Text(
            methodHint,
            color = ThemeColors.warning,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(20.dp))
        Text(
            "Адрес проверки",
            modifier = Modifier.padding(bottom = 8.dp),
            color = ThemeColors.white, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // The field shows state.target, and each edit goes to setTarget, so the typed text
                // comes back through the settings flow rather than being held in the field.
                AppTextField(
                    state.target,
                    viewModel::setTarget,
                    DEFAULT_PING_TARGET,
                    Modifier,
                    Icons.Outlined.Public,
                    KeyboardType.Uri,
                    true
                )
            }
            Spacer(Modifier.width(8.dp));
            // Calls resetToDefault; the text field changes only once the view model emits the new
            // settings.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(ThemeColors.onSurfaceVariant)
                    .clickable { viewModel.resetToDefault() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.Refresh, "По умолчанию", modifier = Modifier.size(20.dp), tint = ThemeColors.LocalThemeColors.current) }
        }
        Spacer(Modifier.height(8.dp))
        // This note is fixed text and is not read from DEFAULT_PING_TARGET, so the two must be
        // edited together.
        Text(
            "По умолчанию: https://www.gstatic.com/generate_204 — стандартный 204-проба, лёгкий и не кэшируется CDN-ами.",
            color = ThemeColors.success, style = MaterialTheme.typography.bodySmall
        )

        // Bottom spacer keeps the last note clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}
