/*
 * Zero-argument action that hands its stored accent color to the given function reference on each
 * call.
 */
package app.subscription

import app.subscription.ui.ViewModelFunctionRef

class AccentColorAction(
  private val onAccentSelected: ViewModelFunctionRef,
  private val accentColor: Long,
) : Function0<Unit> {
  override public operator fun invoke() {
    onAccentSelected.invoke(accentColor)
  }
}
