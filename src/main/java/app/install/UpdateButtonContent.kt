/*
 * Draws the update dialog's confirm button: variant 0 pairs the secondary label with a click that
 * requests install, any other variant installs the current offer.
 */
package app.install

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

public class UpdateButtonContent(private val viewModel: InstallViewModel, private val variant: Int) {

	@Composable
	public fun Content() {
		when (variant) {
			0 -> TextButton(
				onClick = ClickAction(viewModel, 0),
				content = UpdateGateLabels.secondaryConfirmLabel,
			)
			else -> TextButton(
				onClick = ClickAction(viewModel, 1),
				content = UpdateGateLabels.updateConfirmLabel,
			)
		}
	}
}
