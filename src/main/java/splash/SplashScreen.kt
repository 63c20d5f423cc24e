/*
 * Shows the logo centred on a full-screen theme background, holds it fully visible for 1300 ms,
 * then fades it out over 350 ms. isVisible is shared by the delay effect, which clears it, and the
 * alpha animation, which targets 1 or 0 from it. The end of the fade goes to a ServerScreenActions
 * built from onFinished and isVisible.
 */
package splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.subscription.ui.ServerScreenActions
import app.theme.ThemeColors
import com.norviro.app.R
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {

    val isVisible = remember { mutableStateOf(true) }

    // The target starts at 1, so nothing animates on first composition, and the listener only runs
    // after the fade.
    val alpha by animateFloatAsState(
        targetValue = if (isVisible.value) 1f else 0f,
        animationSpec = tween(350),
        finishedListener = remember(onFinished) {
            ServerScreenActions(onFinished, isVisible)
        }::invoke,
        label = "splash-alpha"
    )

    LaunchedEffect(Unit) {
        // Adding the 350 ms fade, the screen finishes about 1650 ms after it appears.
        delay(1300)
        isVisible.value = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.onSurface)
            .alpha(alpha),
        contentAlignment = Alignment.Center
    ) {

        Image(
            painter = painterResource(R.drawable.ic_norviro_logo),
            contentDescription = null,
            modifier = Modifier.size(160.dp)
        )
    }
}
