package com.norviro.app

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.di.ServiceLocator
import app.install.InstallViewModel
import app.install.UpdateDialog
import app.prefs.AppPreferences
import app.prefs.dataStore
import app.subscription.AccentColorLambda
import app.theme.ThemeColors
import app.ui.navigation.NavGraph
import client.ApiClient
import com.norviro.app.worker.GeoIpRefreshWorker
import com.norviro.app.worker.SubscriptionWorkerScheduler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import splash.SplashScreen

/**
 * The app's one activity: the splash, then the root navigation graph in the theme (accent colour
 * from the settings), with the update dialog over it.
 */
class MainActivity : ComponentActivity() {
    /** A pending key (a subscription link the app is opened with, a scanned QR code): the key screen opens with it. */
    var accessKey: String? by mutableStateOf(null)

    private var onVpnPrepared: (() -> Unit)? = null
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = onVpnPrepared
        onVpnPrepared = null
        if (result.resultCode == RESULT_OK) callback?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accessKey = intent?.dataString
        // The background refresh runs at the provider's interval the last refresh stored (24 h without one).
        lifecycleScope.launch {
            SubscriptionWorkerScheduler(applicationContext).schedule(dataStore.data.first()[AppPreferences.updateIntervalHoursKey] ?: 24)
        }
        GeoIpRefreshWorker.schedule(applicationContext)
        val installer = ViewModelProvider(this, viewModelFactory {
            initializer { InstallViewModel(ApiClient(applicationContext)) }
        })[InstallViewModel::class.java]
        val accent = ServiceLocator.preferences(this).accentColorFlow
        val content: @Composable () -> Unit = {
            var splashShown by remember { mutableStateOf(true) }
            if (splashShown) {
                SplashScreen(onFinished = { splashShown = false })
            } else {
                NavGraph(this)
                UpdateDialog(installer)
            }
        }
        setContent {
            val accentColor by accent.collectAsState(null)
            AccentColorLambda((accentColor as Long?) ?: (ThemeColors.accent.toArgb().toLong() and 0xFFFFFFFFL), content, 1)()
        }
    }

    /** Asks for the VPN permission when it is not granted yet (VpnService.prepare), then runs [callback]. */
    fun prepareConnection(callback: () -> Unit) {
        val consent = VpnService.prepare(this)
        if (consent == null) {
            callback()
        } else {
            onVpnPrepared = callback
            vpnPermission.launch(consent)
        }
    }

    /** Runs [action], which connects a server, once the VPN permission is there. */
    fun runAction(action: () -> Unit) = prepareConnection(action)
}
