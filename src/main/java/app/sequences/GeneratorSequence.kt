package app.sequences


/**
 * Kind 0 generates values from a seed, and kind 1 yields the transformed elements in sorted order.
 */
class GeneratorSequence : Sequence<Any?> {
    val kind: Int

    // For the sorting kind these hold the transformed source sequence and its comparator
    val seedFunction: Any?
    val nextFunction: Any?

    constructor(
            seedFunction: () -> Any?,
            nextFunction: (Any) -> Any?
    ) {
        kind = 0
        this.seedFunction = seedFunction
        this.nextFunction = nextFunction
    }

    constructor(source: TransformingSequence, comparator: Comparator<Any?>) {
        kind = 1
        seedFunction = source
        nextFunction = comparator
    }

    override fun iterator(): Iterator<Any?> = when (kind) {
        // Each iterator starts over from the seed.
        0 -> SequenceIterator(this)
        else -> {
            // Collects the transformed elements and sorts them before iterating
            val source = seedFunction as TransformingSequence
            // Sorting is eager: each iterator call consumes and transforms the whole source first,
            // so an endless source never yields.
            val list = ArrayList<Any?>()
            val elements = source.sequence.iterator()
            while (elements.hasNext()) {
                list.add(source.transformer(elements.next()))
            }
            // sortWith is stable, so equal elements keep their source order.
            list.sortWith(nextFunction as Comparator<Any?>)
            list.iterator()
        }
    }
}
