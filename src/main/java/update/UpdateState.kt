package update

/** The update state before the check finds a newer version (and after it finds none). */
object UpdateIdle

/** What the update server says of the latest version: `{"version", "description", "apkUrl"}`. */
data class UpdateInfo(val version: String, val description: String, val apkUrl: String)

/** A newer version on offer: the dialog shows [info]; [id] names its download in progress reports. */
data class UpdateOffer(val id: String, val info: UpdateInfo)

/** The downloaded apk (its content: URI), waiting for the package installer. */
data class UpdateDownloaded(@JvmField val apkUrl: String)

/** A failed download or installer handoff, shown to the user. */
data class UpdateMessage(val text: String)
