// Stand-in for androidx.core.widget.ListViewCompat.scrollListBy (core 1.13.1) as minified (f_2.b),
// which is ListView.scrollListBy.
package androidx.core.widget

import android.widget.ListView

object f_2 {
    @JvmStatic
    fun b(listView: ListView, y: Int) = listView.scrollListBy(y)
}
