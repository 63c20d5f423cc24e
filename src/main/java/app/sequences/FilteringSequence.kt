/*
 * Sequence that stores a source, a predicate and a `sendWhen` flag; `FilteringIterator` iterates
 * it.
 */
package app.sequences

class FilteringSequence(
    val sequence: Sequence<Any?>,
    val sendWhen: Boolean,
    val predicate: (Any?) -> Boolean
) : Sequence<Any?> {

    override fun iterator(): Iterator<Any?> = FilteringIterator(this)
}
