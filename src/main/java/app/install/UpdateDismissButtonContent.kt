/*
 * Draws the update dialog's dismiss button, which hands the shared Boolean state to a
 * StateSetterAction. Variant 0 uses the secondary label with setter mode 3, and others use the
 * update label with mode 4.
 */
package app.install

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.home.StateSetterAction

public class UpdateDismissButtonContent(private val state: MutableState<Boolean>, private val variant: Int) {

	@Composable
	public fun Content() {
		when (variant) {
			0 -> {
				// remember keeps one handler across recompositions, and without keys it stays
				// bound to the first state instance.
				val onClick = remember { StateSetterAction(state, 3) }
				TextButton(
					onClick = onClick,
					content = UpdateGateLabels.secondaryDismissLabel,
				)
			}
			else -> {
				val onClick = remember { StateSetterAction(state, 4) }
				TextButton(
					onClick = onClick,
					content = UpdateGateLabels.updateDismissLabel,
				)
			}
		}
	}
}
