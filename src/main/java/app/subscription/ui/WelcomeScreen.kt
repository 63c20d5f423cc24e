/*
 * Draws the welcome screen of the subscription flow: a logo, a greeting, two buttons and a QR
 * sign-in card stacked in one centred column. It keeps no state and only forwards taps to the
 * three callbacks its caller passes in. QrAuthCard is the last row of that column. The accent tint
 * comes from the composition local imported as LocalAccentColor, so it follows whatever value the
 * enclosing composition provides.
 */
package app.subscription.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.ThemeColors.LocalThemeColors as LocalAccentColor
import app.theme.ThemeColors
import app.ui.components.LogoImage
import app.ui.components.PrimaryButton
import app.ui.components.SecondaryButton

/**
 * Each tappable element calls exactly one callback: the primary button calls onSubscribe, the
 * secondary button calls onNewUser and the QR card calls onQrAuth. The screen does no navigation
 * of its own.
 */
@Composable
fun WelcomeScreen(
    onSubscribe: () -> Unit,
    onNewUser: () -> Unit,
    onQrAuth: () -> Unit,
) {
    // Background is applied before the insets padding, so the colour fills the area behind the
    // system bars while the content stays inset. The 24dp horizontal padding is added on top of
    // those insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 24.dp),
    ) {
        // fillMaxSize gives Arrangement.Center the whole inset area, so the stack is centred
        // vertically within it.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The logo is tinted with the accent colour read from the current composition.
            LogoImage(size = 96.dp, tint = LocalAccentColor.current)
            Spacer(Modifier.height(8.dp))
            Text(
                "SAMPLE.VPN",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = ThemeColors.white,
                letterSpacing = 4.sp,
            )

            Spacer(Modifier.height(48.dp))

            Text(
                "Добро пожаловать!",
                style = MaterialTheme.typography.headlineMedium,
                color = ThemeColors.white,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(12.dp))

            // The explicit line breaks set where lines wrap, and each line is centred separately.
            Text(
                "Мы ждали Вас и подготовили лучшие\nсервера и удобный функционал, а так\nже кое что еще..",
                style = MaterialTheme.typography.bodyMedium,
                color = ThemeColors.warning,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(48.dp))

            // fillMaxWidth stretches the button across the padded width, which is the screen width
            // minus the insets and 48dp.
            PrimaryButton(
                text = "Добавить подписку",
                onClick = onSubscribe,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(12.dp))

            SecondaryButton(
                text = "Я новый пользователь",
                onClick = onNewUser,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(20.dp))

            // The gap above the card is 20dp, wider than the 12dp gap between the two buttons.
            QrAuthCard(onClick = onQrAuth)
        }
    }
}

@Composable
fun QrAuthCard(onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple get rounded
    // corners. Padding comes last, so the whole card, padding included, is the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(ThemeColors.onBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40dp square centres the 28dp icon, which leaves 6dp on each side.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemeColors.onBackground),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative, because the texts beside it
            // describe the action.
            Icon(
                imageVector = Icons.Default.QrCodeScanner,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = LocalAccentColor.current,
            )
        }

        Spacer(Modifier.width(12.dp))

        Column {
            Text(
                text = "Авторизация через QR-код",
                style = MaterialTheme.typography.titleSmall,
                color = ThemeColors.white,
            )
            // A 2dp gap separates the title from its two-line hint.
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Наведите камеру на QR-код с\nприложения откуда вы уже вошли",
                style = MaterialTheme.typography.bodySmall,
                color = ThemeColors.warning,
            )
        }
    }
}
