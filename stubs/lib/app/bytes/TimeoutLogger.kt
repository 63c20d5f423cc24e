// Stand-ins for okio's internal logger and AssertionError.isAndroidGetsocknameError (okio 3.9.0,
// JvmOkio.kt).
package app.bytes

import java.util.logging.Logger

internal object TimeoutLogger {
    val logger: Logger = Logger.getLogger("okio.Okio")
}

/** Android's getsockname failure surfaces as an AssertionError with a cause. */
internal fun AssertionError.isAndroidGetsocknameError(): Boolean =
    cause != null && message?.contains("getsockname failed") == true
