/*
 * Composition local of any value; its unprovided default comes from `NullValue2`.
 */
package app.navigation

import androidx.compose.runtime.compositionLocalOf

val SessionLocals = compositionLocalOf<Any?>(
    defaultFactory = UuidSupplier.NullValue2
)
