// Stand-in for androidx.appcompat.widget.DropDownListView (appcompat 1.7.0, package-private,
// minified as Y_2): its pending hover runnable and drawable-state refresh.
package androidx.appcompat.widget

abstract class Y_2 {
    abstract var R: Runnable?

    abstract fun drawableStateChanged()
}
