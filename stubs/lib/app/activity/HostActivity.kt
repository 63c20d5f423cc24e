// Stand-in for androidx.activity.ComponentActivity as its back-press runnable sees it (activity
// 1.9.3): the accessor to Activity.onBackPressed.
package app.activity

import android.app.Activity

abstract class HostActivity : Activity() {
    companion object {
        @Suppress("DEPRECATION")
        fun performBackPressed(activity: HostActivity) = activity.onBackPressed()
    }
}
