/*
 * Shared one-argument predicate that is true only for null input.
 */
package app.sequences

import kotlin.jvm.internal.Lambda

object NullPredicate : Lambda<Boolean>(1), (Any?) -> Boolean {
    override fun invoke(value: Any?) = value == null
}
