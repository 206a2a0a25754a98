package app.owner

import android.view.View
import app.action.UserAction
import app.base.dispatchEvent
import app.launch.StartMode

/** Enters the app: as a guest, the device registers itself (UserAction.Start) and gets a token. */
fun View.startApp(mode: StartMode) = when (mode) {
    StartMode.Guest -> dispatchEvent(this, UserAction.Start)
}
