/*
 * Composition local of any value; reads with no provider get null from `NullValue1`.
 */
package app.navigation

import androidx.compose.runtime.compositionLocalOf

val ServiceLocals = compositionLocalOf<Any?>(
    defaultFactory = UuidSupplier.NullValue1
)
