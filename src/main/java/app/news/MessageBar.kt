/*
 * Composes the info bar from an InfoBarMessage that the caller sets and clears. The bar is visible
 * while message is non-null, a timer restarts for each new message and then calls onDismiss, and a
 * remembered copy keeps the text drawn during the exit animation. The slide direction and optional
 * fades combine into one enter and one exit transition.
 */
package app.news

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn as fadeInEffect
import androidx.compose.animation.fadeOut as fadeOutEffect
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The edge the info bar slides in from, or none.
 */
enum class SlideEffect { NONE, FROM_TOP, FROM_BOTTOM }

/**
 * A plain info bar: shows the message's text on a dark strip, slides and fades as asked, and calls
 * onDismiss when tapped or after displayTimeMillis. A null message hides it.
 */
@Composable
fun MessageBar(
    modifier: Modifier = Modifier,
    message: InfoBarMessage?,
    elevation: Dp = 6.dp,
    shape: Shape = RoundedCornerShape(4.dp),
    slideEffect: SlideEffect = SlideEffect.NONE,
    fadeIn: Boolean = true,
    fadeOut: Boolean = true,
    displayTimeMillis: Long = 4000,
    onDismiss: () -> Unit,
) {
    // The last message stays drawn while the bar animates out.
    var shown by remember { mutableStateOf(message) }
    // Assigning during composition keeps shown at the newest non-null message; a null message
    // leaves it untouched.
    if (message != null) shown = message

    // Keyed on message: an unequal message cancels the running timer and starts a fresh one, while
    // an equal InfoBarMessage (same text, as a data class) keeps the old timer.
    LaunchedEffect(message) {
        if (message != null) {
            delay(displayTimeMillis)
            // Skipped if message changes before the delay ends, because the effect is then
            // cancelled.
            onDismiss()
        }
    }

    val slideIn = when (slideEffect) {
        SlideEffect.NONE -> EnterTransition.None
        // The lambda gets the bar's full height, so FROM_TOP starts one height above (-it) and
        // FROM_BOTTOM one height below; exits mirror this.
        SlideEffect.FROM_TOP -> slideInVertically { -it }
        SlideEffect.FROM_BOTTOM -> slideInVertically { it }
    }
    val slideOut = when (slideEffect) {
        SlideEffect.NONE -> ExitTransition.None
        SlideEffect.FROM_TOP -> slideOutVertically { -it }
        SlideEffect.FROM_BOTTOM -> slideOutVertically { it }
    }
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = if (fadeIn) slideIn + fadeInEffect() else slideIn,
        exit = if (fadeOut) slideOut + fadeOutEffect() else slideOut,
    ) {
        Surface(shape = shape, elevation = elevation, color = Color(0xFF323232)) {
            // clickable comes before padding, so taps on the 16 dp padding dismiss too.
            Text(
                text = shown?.text ?: "",
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().clickable { onDismiss() }.padding(16.dp)
            )
        }
    }
}
