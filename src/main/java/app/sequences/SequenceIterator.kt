/*
 * Shares `index` and `nextItem` between two modes. In generator mode, `index` is a state. It is -2
 * before the seed is read, -1 when the next value must be computed, 1 when a value waits in
 * `nextItem`, and 0 once the sequence ended. In subsequence mode, `nextItem` holds the source
 * iterator and `index` counts how many source elements it has consumed.
 */
package app.sequences

import java.util.NoSuchElementException

// Kind 0 iterates a generator sequence, kind 1 walks the index range of a subsequence
class SequenceIterator : Iterator<Any?> {

    val kind: Int
    val source: Sequence<Any?>
    var index: Int = 0
    var nextItem: Any? = null

    constructor(subSequence: SubSequence) {
        kind = 1
        source = subSequence
        nextItem = subSequence.sequence.iterator()
    }

    constructor(generator: GeneratorSequence) {
        kind = 0
        source = generator
        // Starting at -2 makes the first `computeNext` call the seed function instead of
        // `nextFunction`.
        index = -2
    }

    @Suppress("UNCHECKED_CAST")
    fun computeNext() {
        val generator = source as GeneratorSequence
        val nextValue = if (index == -2) {
            (generator.seedFunction as () -> Any?)()
        } else {
            (generator.nextFunction as (Any) -> Any?)(nextItem!!)
        }
        nextItem = nextValue
        // A null value ends the sequence. State 0 is final because `computeNext` runs only while
        // `index` is negative.
        index = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (kind == 0) {
            if (index < 0) computeNext()
            return index == 1
        }

        val subSequence = source as SubSequence
        while (true) {
            val startIndex = subSequence.startIndex
            val currentIterator = nextItem as Iterator<*>
            // Elements below `startIndex` are skipped first. For example, over [a, b, c, d, e]
            // with `startIndex` 2 and `endIndex` 4, a and b are consumed and c and d are returned.
            // `hasNext` then turns false at index 4.
            if (index >= startIndex || !currentIterator.hasNext()) {
                return if (index >= subSequence.endIndex || !currentIterator.hasNext()) {
                    false
                } else {
                    true
                }
            }
            currentIterator.next()
            index++
        }
    }

    override fun next(): Any? {
        if (kind == 0) {
            if (index < 0) computeNext()
            if (index == 0) {
                throw NoSuchElementException()
            }
            val value = nextItem
            // Resetting to -1 defers computing the following value until the next `hasNext` or
            // `next` call.
            index = -1
            return value
        }

        val subSequence = source as SubSequence

        while (true) {
            val currentIterator = nextItem as Iterator<*>
            if (index >= subSequence.startIndex || !currentIterator.hasNext()) {
                // Reaching `endIndex` throws even if the source still has elements.
                if (index >= subSequence.endIndex) {
                    throw NoSuchElementException()
                }
                index++
                return currentIterator.next()
            }
            currentIterator.next()
            index++
        }
    }
}
