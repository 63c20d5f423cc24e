/*
 * Draws a single-line text input as a rounded pill, with an optional leading icon and the label
 * shown as a placeholder while the text is empty. The field keeps no text state of its own: it
 * shows `value` and passes each edit to `onValueChange`, so the caller must store the new text and
 * pass it back in, or typing shows no change. Its colors come straight from `ThemeColors`; only
 * the text size and font come from `MaterialTheme.typography`.
 */
package app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors.LocalThemeColors
import app.theme.ThemeColors

@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    icon: ImageVector?,
    keyboardType: KeyboardType,
    enabled: Boolean
) {
    // One shape is used for both the clip and the border, so the fill and the outline share the
    // same corners; at 56dp height, a 28dp radius makes both ends fully round.
    val fieldShape = RoundedCornerShape(28.dp)
    // Order matters: clip comes before background so the fill is cut to the shape, and padding
    // comes last so it insets only the content, not the fill or the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(fieldShape)
            .background(ThemeColors.onSurfaceVariant)
            .border(BorderStroke(1.dp, ThemeColors.error), fieldShape)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Without an icon the spacer is skipped too, so the text starts right at the 18dp padding.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ThemeColors.warning
            )

            Spacer(modifier = Modifier.width(10.dp))
        }
        // As the last child of the Row, fillMaxWidth takes only the width left after the icon and
        // the spacer.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = ThemeColors.white
            ),
            cursorBrush = SolidColor(LocalThemeColors.current),
            decorationBox = { innerTextField ->
                // Label is shown as a placeholder while the field is empty
                if (value.isEmpty()) {
                    // The placeholder uses the default Text style, not the field's `textStyle`.
                    Text(text = label)
                }
                innerTextField()
            }
        )
    }
}
