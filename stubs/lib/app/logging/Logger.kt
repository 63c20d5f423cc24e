// Stand-in for androidx.camera.core.Logger (camera-core 1.5.3, restricted): its error log, written
// to android.util.Log.
package app.logging

import android.util.Log

object Logger {
    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
