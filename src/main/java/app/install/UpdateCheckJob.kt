package app.install

import app.di.Backend
import java.net.URL
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import update.UpdateOffer
import update.UpdateInfo

/**
 * The update check InstallStateObserver launches: asks the update server for the latest version
 * and offers it (a UpdateOffer) when it is newer than the app's own; otherwise, and when the
 * server can't be reached, the state stays idle.
 */
class UpdateCheckJob(
    private val viewModel: InstallViewModel,
    continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val context = viewModel.installer.context
        val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        val latest = runCatching {
            withContext(Dispatchers.IO) {
                val json = JSONObject(URL(Backend.baseUrl + "/update/latest").readText())
                UpdateInfo(json.getString("version"), json.optString("description"), json.getString("apkUrl"))
            }
        }.getOrNull() ?: return
        if (isNewer(latest.version, current)) {
            viewModel.installState.value = UpdateOffer(latest.version, latest)
        }
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). */
    private fun isNewer(version: String, current: String): Boolean {
        val a = version.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
