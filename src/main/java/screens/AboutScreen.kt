package screens

import android.view.View
import app.data.prefs.setupAbout

/** Binds the About screen. */
fun about(view: View) = view.setupAbout()
