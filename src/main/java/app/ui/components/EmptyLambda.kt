/*
 * Shared no-op function object for callbacks that need no action.
 */
package app.ui.components

internal object EmptyLambda : () -> Unit {
    override fun invoke() {}
}
