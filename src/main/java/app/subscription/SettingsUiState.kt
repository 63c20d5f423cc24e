package app.subscription

/**
 * Instances are immutable and change only through copy(), as LoadHwidCoroutine does for hwid.
 */
data class SettingsUiState(
    val accessKey: String,
    val subscriptionUrl: String,
    val hwid: String,
    val appVersion: String,
    val appVersionCode: Int,
    val singBoxVersion: String,
    val tun2socksVersion: String,
    val isRefreshing: Boolean,
    val infoMessage: String?,
    val accentColor: Long,
)
