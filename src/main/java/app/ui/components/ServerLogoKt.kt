/*
 * Draws a server's logo. A trimmed, lower-cased two-letter code made only of the letters a to z is
 * handed to CountryFlag. Any other code gets a bordered box with a short label built from the
 * fallback name. Both derived values are remembered against their inputs, so they are recomputed
 * only when the code or the name changes.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors.LocalThemeColors
import app.theme.ThemeColors

@Composable
fun ServerLogo(
    countryCode: String,
    fallbackName: String,
    modifier: Modifier = Modifier,
    width: Dp,
    height: Dp
) {
    // Normalizing first means " US " still counts as a country code, but the raw countryCode, not
    // this value, is what CountryFlag receives.
    val code = remember(countryCode) { countryCode.trim().lowercase() }
    // Exactly two ASCII letters qualify, so "us" passes while "u1" or "usa" fall through to the
    // label box.
    val isCountryCode = remember(code) { code.length == 2 && code.all { it in 'a'..'z' } }
    if (isCountryCode) {
        CountryFlag(countryCode = countryCode, size = modifier, textSize = width, height = height)
        return
    }

    // Up to three upper-case characters of the first word, or a middle dot when nothing usable is left
    val fallbackLabel = remember(fallbackName) {
        // Punctuation is dropped before splitting, so "my-server 2" becomes "myserver 2" and
        // yields the label "MYS".
        val compactLabel = fallbackName
            .filter { it.isLetterOrDigit() || it.isWhitespace() }
            .trim()
        // Only spaces and tabs separate words, so any other whitespace left inside the name stays
        // part of the first word.
        if (compactLabel.isEmpty()) "\u00B7" else compactLabel
            .split(' ', '\t')
            .firstOrNull()
            ?.uppercase()
            ?.take(3)
            ?.ifBlank { "\u00B7" }
            ?: "\u00B7"
    }

    // Padding comes after size, so the background and border fill the area inset 6 dp inside width
    // by height, and the border is drawn over the background.
    Box(
        modifier = modifier
            .size(width = width, height = height)
            .padding(6.dp)
            .background(ThemeColors.secondary)
            .border(width = 0.5.dp, color = ThemeColors.error, shape = RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = fallbackLabel,
            color = LocalThemeColors.current,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold
        )
    }
}
