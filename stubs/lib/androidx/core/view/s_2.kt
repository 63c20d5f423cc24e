// Stand-in for androidx.core.view.ViewCompat.postOnAnimation (core 1.13.1) as minified (s_2.m).
package androidx.core.view

import android.view.View

object s_2 {
    @JvmStatic
    fun m(view: View, action: Runnable) = view.postOnAnimation(action)
}
