package app.sequences

/**
 * mapNotNull builds kind 1, so the transformer runs on each element as it is iterated.
 */
class TransformingSequence(
        val sequence: Sequence<Any?>,
        val transformer: (Any?) -> Any?,
        val kind: Int
) : Sequence<Any?> {

    // Kind 0 is iterated by the shared filtering iterator, kind 1 applies the transformer
    override fun iterator(): Iterator<Any?> = when (kind) {
        0 -> FilteringIterator(this)
        else -> TransformingIterator(this)
    }
}
