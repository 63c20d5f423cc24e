package app.install

import androidx.lifecycle.viewModelScope
import update.UpdateOffer
import kotlinx.coroutines.launch

public class ClickAction(private val viewModel: InstallViewModel, private val variant: Int) : () -> Unit {

	public override fun invoke() {
		when (variant) {
			// Variant 0 confirms; any other value installs from the current state.
			0 -> viewModel.requestInstall()
			else -> {
				// Installs only when the state is a UpdateOffer; any other state makes the
				// click do nothing.
				val source = viewModel.installStateFlow.value as? UpdateOffer
				if (source != null) {
					viewModel.viewModelScope.launch {
						viewModel.install(source)
					}
				}
			}
		}
	}
}
