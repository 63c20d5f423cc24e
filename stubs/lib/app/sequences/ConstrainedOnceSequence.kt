// Stand-in for kotlin.sequences.ConstrainedOnceSequence (kotlin-stdlib 2.1.0, internal): a sequence
// that can be iterated only once. Backed by the public Sequence.constrainOnce.
package app.sequences

class ConstrainedOnceSequence(sequence: Sequence<Any?>) : Sequence<Any?> by sequence.constrainOnce()
