/*
 * Click handler that does nothing for either variant; the companion shares one instance per
 * variant.
 */
package app.install

public class NoOpAction(private val variant: Int) : () -> Unit {

	public override fun invoke() {
		when (variant) {
			0 -> Unit
			else -> Unit
		}
	}

	public companion object {

		@JvmField
		public val DEFAULT_ACTION: NoOpAction = NoOpAction(1)

		@JvmField
		public val UNIT_ACTION: NoOpAction = NoOpAction(0)
	}
}
