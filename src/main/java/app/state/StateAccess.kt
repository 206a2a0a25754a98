package app.state

import android.view.View
import app.App
import app.base.appOf

/** The App, whose accessors give the screen's state streams. */
val View.appState: App get() = appOf(this)
