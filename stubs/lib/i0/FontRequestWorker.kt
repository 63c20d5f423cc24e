// Stand-in for androidx.core.provider.FontRequestWorker (core 1.13.1, package-private): LOCK and
// PENDING_REPLIES, the listeners waiting under each request id.
package i0

import androidx.collection.SimpleArrayMap
import androidx.core.util.Consumer

object FontRequestWorker {
    @JvmField
    val c = Any()

    @JvmField
    val d = SimpleArrayMap<String, ArrayList<Consumer<*>>>()
}
