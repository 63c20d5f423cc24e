package app.install

import connection.ConnectionRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import update.ConnectionSource
import update.UpdateAvailable
import update.UpdateMessage

/**
 * Takes the offered update: downloads its apk (the state is a ConnectionRequest with the percent
 * done meanwhile), then hands it to the installer through requestInstall. A failed download
 * becomes an UpdateMessage.
 */
suspend fun InstallViewModel.install(source: ConnectionSource) {
    val apkUrl = try {
        withContext(Dispatchers.IO) {
            installer.download(source.info.apkUrl) { installState.value = ConnectionRequest(source.id, it) }
        }
    } catch (e: Exception) {
        installState.value = UpdateMessage("Не удалось скачать обновление")
        return
    }
    installState.value = UpdateAvailable(apkUrl)
    requestInstall()
}
