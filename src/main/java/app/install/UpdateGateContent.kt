/*
 * Shows the update dialog's body text from the offer's description, with a fixed built-in message
 * as the fallback.
 */
package app.install

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import update.UpdateOffer

public class UpdateGateContent(private val source: UpdateOffer) {

	@Composable
	public fun Content() {
		Column {
			// Empty or whitespace-only descriptions count as blank and take the fallback.
			if (source.info.description.isNotBlank()) {
				Text(
					source.info.description,
					style = MaterialTheme.typography.bodySmall,
				)
			} else {
				Text("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u043d\u043e\u0432\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e \u0434\u043b\u044f \u0438\u0441\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0439 \u0438 \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u0439.")
			}
		}
	}
}
