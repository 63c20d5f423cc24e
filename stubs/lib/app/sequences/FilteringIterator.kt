// Stand-in for the iterator of kotlin.sequences.FilteringSequence (kotlin-stdlib 2.1.0, internal):
// yields the items whose predicate result equals sendWhen; a TransformingSequence's transformer
// serves as the predicate (kept when true). Backed by the public Sequence.filter.
package app.sequences

class FilteringIterator private constructor(items: Iterator<Any?>) : Iterator<Any?> by items {
    constructor(source: FilteringSequence) :
        this(source.sequence.filter { source.predicate(it) == source.sendWhen }.iterator())

    constructor(source: TransformingSequence) :
        this(source.sequence.filter { source.transformer(it) == true }.iterator())
}
