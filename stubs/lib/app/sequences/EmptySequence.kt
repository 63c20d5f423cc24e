// Stand-in for kotlin.sequences.EmptySequence (kotlin-stdlib 2.1.0, internal). Backed by the public
// emptySequence.
package app.sequences

object EmptySequence : Sequence<Any?> by emptySequence()
