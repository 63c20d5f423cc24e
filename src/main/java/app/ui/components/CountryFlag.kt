/*
 * Shows a country's flag emoji centered in a small bordered box, built from a country code. The
 * emoji string is remembered per `countryCode`, so it is rebuilt only when the code changes. Any
 * code that is not exactly two Latin letters falls back to a globe.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CountryFlag(
    countryCode: String,
    size: Modifier,
    textSize: Dp,
    height: Dp
) {
    // Two-letter code becomes a pair of regional indicator symbols; anything else shows a globe
    val flag = remember(countryCode) {
        // Trimming and uppercasing first lets " us" and "US" map to the same flag.
        val c = countryCode.trim().uppercase()
        if (c.length == 2 && c.all { it in 'A'..'Z' }) {
            // Each letter becomes a regional indicator code point: for "US", 'U' gives 0x1F1E6+20
            // = 0x1F1FA and 'S' gives 0x1F1E6+18 = 0x1F1F8, and the pair is built from these two
            // code points.
            String(
                intArrayOf(
                    0x1F1E6 + (c[0] - 'A'),
                    0x1F1E6 + (c[1] - 'A')
                ), 0, 2
            )
        } else "🌍"
    }
    // The `size` parameter is the base modifier; width comes from `textSize` and height from
    // `height`. Padding comes before background, so the fill and border sit 3dp inside the box.
    Box(
        modifier = size
            .size(
                width = textSize,
                height = height
            )
            .padding(3.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(
                width = 0.5.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                shape = RoundedCornerShape(3.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // The font size follows the box height, so a 20dp box gives 19sp text.
        Text(
            text = flag,
            fontSize = (height.value * 0.95f).sp,
        )
    }
}
