package support.callback

import A.CallbackWithHandler
import androidx.core.util.Consumer

/**
 * Пересылает результат: слушателю в [target] (kind 0), в [CallbackWithHandler] (kind 1)
 * или всем ожидающим слушателям, сохранённым под ключом [target].
 */
class ResultDispatcher(
    var target: Any? = null,
    val kind: Int = 0,
) : Consumer<Any?> {

    override fun accept(result: Any?) {
        when (kind) {
            0 -> ((target as Consumer<Any?>?) ?: throw NullPointerException("Listener is not set.")).accept(result)
            // A null result is delivered as TypefaceResult(-3).
            1 -> (target as CallbackWithHandler).deliverResult((result as i0.TypefaceResult?) ?: i0.TypefaceResult(-3))
            else -> {
                val r = result as i0.TypefaceResult?
                val list = synchronized(i0.FontRequestWorker.c) {
                    val pending = i0.FontRequestWorker.d
                    val replies = pending.get(target as String) as ArrayList<*>? ?: return
                    pending.remove(target as String)
                    replies
                }
                for (i in list.indices) (list[i] as Consumer<Any?>).accept(r)
            }
        }
    }
}
