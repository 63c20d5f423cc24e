/*
 * Static helpers that build sequences from an iterator or a seed, map with null removal, and read
 * the first element, a joined string or a list. Each reader pulls from a new iterator of the
 * sequence, so a sequence that can be iterated only once is used up by a single call.
 */
package app.sequences

import java.util.ArrayList

object SequenceBuilders {

    fun asSequence(iterator: Iterator<Any?>): Sequence<Any?> = ConstrainedOnceSequence(Sequence { iterator })

    fun firstOrNull(sequence: FilteringSequence): Any? {
        val elements = FilteringIterator(sequence)
        if (!elements.hasNext()) return null
        return elements.next()
    }

    fun generateSequence(
            nextValue: Any?,
            nextFunction: (Any) -> Any?
    ): Sequence<Any?> {
        // A null seed gives `EmptySequence` and `nextFunction` is never called. Otherwise the
        // first element is the seed and each later one is `nextFunction` of the previous, ending
        // at the first null. For example, seed 1 with x → x+1 below 3, else null, yields 1, 2, 3.
        return if (nextValue == null) {
            EmptySequence
        } else {
            GeneratorSequence(
                seedFunction = { nextValue },
                nextFunction = nextFunction
            )
        }
    }

    fun joinToString(sequence: Sequence<Any?>, separator: String): String {
        val builder = StringBuilder()
        builder.append("")
        var count = 0
        for (element in sequence.iterator()) {
            // The separator goes before every element except the first. For example, [a, b, c]
            // with ", " gives "a, b, c", and an empty sequence gives "".
            if (++count > 1) builder.append(separator)
            builder.append(element)
        }
        builder.append("")
        return builder.toString()
    }

    fun mapNotNull(sequence: Sequence<Any?>, transform: (Any?) -> Any?): FilteringSequence {
        val transformed = TransformingSequence(sequence, transform, 1)
        // The transform is applied first (kind 1), then the result is filtered with
        // `NullPredicate` and `sendWhen` false.
        return FilteringSequence(transformed, sendWhen = false, predicate = NullPredicate)
    }

    fun toList(sequence: Sequence<Any?>): List<Any?> {
        val elements = sequence.iterator()
        // Zero elements return `emptyList()` and one returns `listOf(first)`; only two or more
        // allocate an `ArrayList`.
        if (!elements.hasNext()) return emptyList()
        val first = elements.next()
        if (!elements.hasNext()) return listOf(first)
        val result = ArrayList<Any?>()
        result.add(first)
        while (elements.hasNext()) {
            result.add(elements.next())
        }
        return result
    }
}
