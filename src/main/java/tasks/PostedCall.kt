package tasks

import scanner.ScanResultHandler

/** A call posted to the UI thread; kind 4 hands a scanned code's [arg] to [target], the scan's result handler. */
class PostedCall(
    private val kind: Int,
    private val target: Any?,
    private val arg: Any?,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        (target as ScanResultHandler)(arg as String)
    }
}
