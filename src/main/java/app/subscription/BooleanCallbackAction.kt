/*
 * Zero-argument action that calls a Boolean callback: kind 0 passes false, any other kind passes
 * true.
 */
package app.subscription

class BooleanCallbackAction(
  private val callback: Function1<Boolean, Unit>,
  private val kind: Int,
) : Function0<Unit> {
  override public operator fun invoke() {
    when (kind) {
      0 -> callback.invoke(false)
      else -> callback.invoke(true)
    }
  }
}
