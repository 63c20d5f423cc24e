/*
 * Draws the routing settings screen and the app picker from RoutingViewModel's uiState, and sends
 * each edit back to that view model. State runs one way: the composables read uiState through
 * collectAsState, and user input leaves through action objects or direct view-model calls. A
 * change appears on screen only once it comes back in uiState. The picker starts an app listing
 * when it opens and shows a spinner while appsLoading is set. AppListItemContent draws one picker
 * row from a list of AppInfoItem and the same State.
 */
package routing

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.subscription.LinkCard
import app.subscription.ui.ActionLambda
import app.subscription.ui.ServerScreenActions
import app.subscription.ui.ViewModelFunctionRef
import app.theme.ThemeColors
import app.ui.components.AppTextField

/**
 * Routing settings: Russian addresses around the VPN, the domains and IPs/CIDRs that bypass it, the
 * link to the app picker and to Pro.
 */
@Composable
fun routingScreen(
    onOpenPro: () -> Unit,
    onOpenAppPicker: () -> Unit,
    viewModel: RoutingViewModel = viewModel(),
) {
    // collectAsState subscribes to uiState, so each new RoutingUiState recomposes the screen;
    // state is the snapshot for this pass.
    val state = viewModel.uiState.collectAsState().value
    // The whole screen scrolls as one column, which is why the domain and IP entries below are
    // plain Text calls: a vertically scrolling parent cannot hold a LazyColumn of unbounded
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Text("Маршрутизация", color = ThemeColors.white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text("Что идёт в обход VPN", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        // Tapping the row and moving the switch both go through ActionLambda(0, viewModel); the
        // row wraps it in ToggleAction together with the bypassRussia value read in this pass.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ThemeColors.onBackground)
                .clickable(onClick = ToggleAction(0, state.bypassRussia, ActionLambda(0, viewModel)))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Российские адреса напрямую", color = ThemeColors.white, style = MaterialTheme.typography.titleSmall)
                Text("Сайты и IP из РФ идут в обход VPN", color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
            }
            // checked comes only from uiState, so the switch moves once the new value is back in
            // the state, not on the tap itself.
            Switch(checked = state.bypassRussia, onCheckedChange = ActionLambda(0, viewModel))
        }
        Spacer(Modifier.height(20.dp))
        // The Add button uses the same RoutingActionDispatcher call as RoutingViewModel.addDomain,
        // which first copies its argument into draftDomain, so a typed draft and a direct
        // addDomain call follow one path; the dispatcher's last argument, 0 here and 1 for IPs, is
        // what differs between the lists.
        BypassList(
            title = "Домены",
            items = state.bypassDomains,
            draft = state.draftDomain,
            hint = "example.com",
            icon = Icons.Outlined.Language,
            onDraft = ViewModelFunctionRef(6, viewModel),
            onAdd = RoutingActionDispatcher(0, viewModel, RoutingViewModel::class.java, "addDomain", "addDomain()V", 0, 0),
        )
        Spacer(Modifier.height(20.dp))
        // Same layout for IPs and subnets: the field shows draftIp, and Add calls the dispatcher
        // set up for addIp.
        BypassList(
            title = "IP-адреса и подсети",
            items = state.bypassIps,
            draft = state.draftIp,
            hint = "192.168.0.0/16",
            icon = Icons.Outlined.Dns,
            onDraft = ViewModelFunctionRef(8, viewModel),
            onAdd = RoutingActionDispatcher(0, viewModel, RoutingViewModel::class.java, "addIp", "addIp()V", 0, 1),
        )
        // The spacer sits inside let, so when infoMessage is null neither the gap nor the text
        // takes room.
        state.infoMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = ThemeColors.orange, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(20.dp))
        // The subtitle counts the packages in bypassApps; for example, three bypassed apps give a
        // count of 3.
        LinkRow(Icons.Outlined.Apps, "Приложения", "В обход VPN: ${state.bypassApps.size}", onOpenAppPicker)
        Spacer(Modifier.height(8.dp))
        LinkRow(Icons.Outlined.Language, "Pro", "Больше возможностей маршрутизации", onOpenPro)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Emits a title, an input row and one Text per entry straight into the caller's Column, with no
 * wrapper of its own; entries appear in list order and this screen offers no way to remove them.
 */
@Composable
private fun BypassList(
    title: String,
    items: List<String>,
    draft: String,
    hint: String,
    icon: ImageVector,
    onDraft: ViewModelFunctionRef,
    onAdd: () -> Unit,
) {
    Text(title, modifier = Modifier.padding(bottom = 8.dp), color = ThemeColors.white, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) {
            // The text shown is the caller's draft from the state; edits leave only through
            // onDraft.
            AppTextField(draft, { onDraft(it) }, hint, Modifier, icon, KeyboardType.Uri, true)
        }
        Spacer(Modifier.width(8.dp))
        // A 48 dp square Add button that only calls onAdd, leaving any check of the draft to that
        // action.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(ThemeColors.onSurfaceVariant)
                .clickable(onClick = onAdd),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Add, "Добавить", modifier = Modifier.size(20.dp), tint = ThemeColors.LocalThemeColors.current) }
    }
    // Every entry is composed at once, which fits inside the scrolling parent but grows with the
    // list.
    items.forEach {
        Text(it, modifier = Modifier.padding(start = 8.dp, top = 6.dp), color = ThemeColors.white, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * One card row for the screen's navigation links, with a leading icon, a title over a subtitle and
 * a trailing arrow; onClick is handed to LinkCard.
 */
@Composable
private fun LinkRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    LinkCard(onClick) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeColors.LocalThemeColors.current)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ThemeColors.white, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = ThemeColors.warning, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = ThemeColors.warning)
    }
}

/** The apps that bypass the VPN, picked from the installed ones (found by name or package). */
@Composable
fun AppPickerScreen(onBack: () -> Unit, viewModel: RoutingViewModel = viewModel()) {
    // The State object itself is kept, not only its value, because ServerScreenActions below
    // receives it.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    // LaunchedEffect(Unit) runs once when the screen enters composition, with that pass's
    // showSystemApps. refreshApps sets showSystemApps and appsLoading before it launches the
    // loader, so the spinner shows at once. Later switch changes do not rerun this effect.
    LaunchedEffect(Unit) { viewModel.refreshApps(state.showSystemApps) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ThemeColors.onSurfaceVariant)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", modifier = Modifier.size(20.dp), tint = ThemeColors.white) }
            Spacer(Modifier.width(12.dp))
            Text("Приложения в обход VPN", color = ThemeColors.white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // Each keystroke builds a ViewModelFunctionRef(4, viewModel) and calls it with the new
        // text; the field shows appsQuery from the state.
        AppTextField(state.appsQuery, { ViewModelFunctionRef(4, viewModel)(it) }, "Поиск приложения", Modifier, Icons.Outlined.Search, KeyboardType.Text, true)
        // As on the routing screen, the row and its switch both lead to ActionLambda(1,
        // viewModel); the row wraps it in ToggleAction with the current showSystemApps.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = ToggleAction(0, state.showSystemApps, ActionLambda(1, viewModel))).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Системные приложения", modifier = Modifier.weight(1f), color = ThemeColors.white, style = MaterialTheme.typography.bodyMedium)
            Switch(checked = state.showSystemApps, onCheckedChange = ActionLambda(1, viewModel))
        }
        // While appsLoading is true the list is not composed at all, and the spinner takes its
        // place.
        if (state.appsLoading) {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ThemeColors.LocalThemeColors.current)
            }
        } else {
            // The items are added by ServerScreenActions(2, uiState, viewModel), invoked with this
            // LazyListScope.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) { ServerScreenActions(2, uiState, viewModel)(this) }
        }
    }
}

/** One app of the picker: ticked when it bypasses the VPN; a tap toggles it. */
class AppListItemContent(
    private val apps: List<AppInfoItem>,
    private val state: State<*>,
    private val viewModel: RoutingViewModel,
) {
    /**
     * Called with the lazy item scope and an index into apps; an index past the list's end throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = apps[index]
        // Reads the State's current value on each composition and casts it to RoutingUiState, so
        // the State must hold that type; the tick follows bypassApps and has no local flag.
        val checked = app.packageName in (state.value as RoutingUiState).bypassApps
        // The row's click and the checkbox both call toggleApp, which reads bypassApps at call
        // time and stores the set with this package added or removed: for package b, {a} becomes
        // {a, b}, and {a, b} becomes {a}. The tick changes only when that stored set returns in
        // the state.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { viewModel.toggleApp(app.packageName) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Label and package are each cut to one line with an ellipsis.
                Text(app.label, color = ThemeColors.white, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                Text(app.packageName, color = ThemeColors.warning, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            Checkbox(checked = checked, onCheckedChange = { viewModel.toggleApp(app.packageName) })
        }
    }
}
