package app

import android.view.View

/** The App of the view's activity: the store the screens read and send actions to. */
fun View.appOf(): App = app.base.appOf(this)
