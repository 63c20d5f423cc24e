// Stand-in for kotlin.sequences.SubSequence (kotlin-stdlib 2.1.0, internal): the items of sequence
// from startIndex until endIndex, iterated by app.sequences.SequenceIterator.
package app.sequences

class SubSequence(
    val sequence: Sequence<Any?>,
    val startIndex: Int,
    val endIndex: Int,
) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = SequenceIterator(this)
}
