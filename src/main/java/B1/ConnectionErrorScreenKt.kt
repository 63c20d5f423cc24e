/*
 * Builds a stateless full-screen Compose layout for a connection failure, with a logo, a title and
 * guidance text near the top and a full-width support button pinned to the bottom. Its only
 * outward effect is calling the supplied callback when the button is pressed.
 */
package B1

import app.session2.NavigationCallback
import app.theme.ThemeColors.LocalThemeColors
import app.theme.ThemeColors
import app.ui.components.LogoImage
import app.ui.components.PrimaryButton
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Экран ошибки соединения
 * Отображается, когда возникла ошибка соединения.
 * @param onSupportClick Действие при нажатии кнопки обратной связи.
 */
@Composable
fun ConnectionErrorScreen(onSupportClick: NavigationCallback) {
    // The insets padding comes before the 24dp padding. This keeps content clear of the status and
    // navigation bars, with the horizontal margin added inside that area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 24.dp)
    ) {
        // SpaceBetween with three children puts the 80dp spacer at the top and the button block at
        // the bottom. The text block sits midway in the remaining height.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(80.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo tint is read from the LocalThemeColors composition local at this point
                // in the tree.
                LogoImage(140.dp, tint = LocalThemeColors.current)
                Spacer(modifier = Modifier.height(28.dp))
                Text(
                    text = "Проблемы с соединением",
                    style = MaterialTheme.typography.headlineMedium,
                    color = ThemeColors.white,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The line breaks are hard-coded, so the text wraps at these points on every
                // screen width. Centre alignment applies to each line separately.
                Text(
                    text = "Проверьте Ваше интернет\nсоединение. Если проблема не\nрешилась, попробуйте обновить,\nпереустановить приложение или\nобратитесь в тех. поддержку\n(кнопка снизу)",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ThemeColors.warning,
                    textAlign = TextAlign.Center
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top
            ) {
                // The button passes onSupportClick straight through as its click action. It is the
                // only action on this screen.
                PrimaryButton(
                    text = "Онлайн поддержка",
                    onClick = onSupportClick,
                    modifier = Modifier.fillMaxWidth()
                )
                // This spacer keeps the button 16dp above the bottom inset, because the outer
                // Column pushes this block flush to the bottom.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}
