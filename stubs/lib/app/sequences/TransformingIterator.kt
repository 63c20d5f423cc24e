// Stand-in for the iterator of kotlin.sequences.TransformingSequence (kotlin-stdlib 2.1.0,
// internal): applies the transformer to each item. Backed by the public Sequence.map.
package app.sequences

class TransformingIterator(source: TransformingSequence) :
    Iterator<Any?> by source.sequence.map(source.transformer).iterator()
