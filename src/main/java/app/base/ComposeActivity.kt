/*
 * Hosts a subclass's Compose Content in a full-screen surface, with a message bar pinned to the
 * bottom that follows the app's info bar state. While that state is Defined its message is shown,
 * and Hidden clears it. Dismissing the bar, or pausing the activity, dispatches
 * SnackBarMessage.Dismiss to the app.
 */
package app.base

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.action.SnackBarMessage
import app.news.InfoBarMessage
import app.news.MessageBar
import app.news.SlideEffect
import app.news.InfoBarState
import app.ui.preview.ColorPrimary
import app.ui.preview.rememberValue

abstract class ComposeActivity : BaseActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContent {
			val infoBarState = appOf(this@ComposeActivity)
				.infoBarState()
				.rememberValue(InfoBarState.Hidden)

			var snackBarMessage by remember {
				mutableStateOf<InfoBarMessage?>(null)
			}

			// This runs on every recomposition, so the null that onDismiss sets lasts only until
			// the next recomposition, when the app's info bar state decides again.
			snackBarMessage = when (infoBarState) {
				is InfoBarState.Defined -> infoBarState.infoBarMessage
				InfoBarState.Hidden  -> null
			}

			ColorPrimary {
				Surface(
					modifier = Modifier.fillMaxSize(),
				) {
					Box(
						contentAlignment = Alignment.Center,
						propagateMinConstraints = false
					) {
						// Content is a child placed before the message bar, so the bar is drawn
						// over it.
						Content()

						MessageBar(
							modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
							message = snackBarMessage,
							elevation = 0.dp,
							slideEffect = SlideEffect.FROM_BOTTOM,
							shape = RoundedCornerShape(0.dp),
							fadeIn = false,
							fadeOut = false,
							onDismiss = {
								snackBarMessage = null
								dispatchEvent(this@ComposeActivity, SnackBarMessage.Dismiss)
							}
						)
					}
				}
			}
		}
	}

	override fun onPause() {
		super.onPause()
		// Asks the app to dismiss any message each time the activity loses the foreground, not
		// only when the user dismisses it.
		dispatchEvent(this, SnackBarMessage.Dismiss)
	}

	@Composable
	abstract fun Content()
}
