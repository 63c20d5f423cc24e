// Stand-in for kotlinx.coroutines.android.HandlerContext (kotlinx-coroutines-android 1.8.1, internal):
// the Handler it posts to.
package handler

import android.os.Handler

abstract class HandlerContext {
    abstract val handler: Handler
}
