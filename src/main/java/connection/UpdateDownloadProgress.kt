package connection

/** The update download [id] at [progress] percent: the update state while the apk downloads. */
data class UpdateDownloadProgress(val id: String, val progress: Int)
