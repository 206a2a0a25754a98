package app.owner

import android.view.View
import app.action.Action2
import app.base.dispatchEvent
import app.launch.StartMode

/** Enters the app: as a guest, the device registers itself (Action2.Start) and gets a token. */
fun View.startApp(mode: StartMode) = when (mode) {
    StartMode.Guest -> dispatchEvent(this, Action2.Start)
}
