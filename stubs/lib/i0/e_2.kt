// Stand-in for androidx.core.provider.FontRequestWorker (core 1.13.1, package-private, minified as
// i0.e_2): LOCK and PENDING_REPLIES, the listeners waiting under each request id.
package i0

import androidx.collection.SimpleArrayMap
import androidx.core.util.Consumer

object e_2 {
    @JvmField
    val c = Any()

    @JvmField
    val d = SimpleArrayMap<String, ArrayList<Consumer<*>>>()
}
