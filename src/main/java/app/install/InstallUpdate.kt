package app.install

import connection.UpdateDownloadProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import update.UpdateOffer
import update.UpdateDownloaded
import update.UpdateMessage

/**
 * Takes the offered update: downloads its apk (the state is a UpdateDownloadProgress with the percent
 * done meanwhile), then hands it to the installer through requestInstall. A failed download
 * becomes an UpdateMessage.
 */
suspend fun InstallViewModel.install(source: UpdateOffer) {
    val apkUrl = try {
        withContext(Dispatchers.IO) {
            installer.download(source.info.apkUrl) { installState.value = UpdateDownloadProgress(source.id, it) }
        }
    } catch (e: Exception) {
        installState.value = UpdateMessage("Не удалось скачать обновление")
        return
    }
    installState.value = UpdateDownloaded(apkUrl)
    requestInstall()
}
