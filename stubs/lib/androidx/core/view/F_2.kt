// Stand-in for a static field of androidx.core.view.ViewCompat (core 1.13.1) as minified
// (F_2.a), read by the auto-scroll runnable.
package androidx.core.view

object F_2 {
    @JvmField
    var a: Any? = null
}
