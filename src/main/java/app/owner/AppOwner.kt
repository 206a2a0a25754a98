package app.owner

import android.view.View
import app.App
import app.base.appOf

/** The App that owns the screens' state, as the welcome screen reads it. */
val View.appOwner: App get() = appOf(this)
