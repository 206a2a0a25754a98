package app.history

import android.view.View

/** Binds the month list screen. */
fun historyOverview(view: View) = view.historyOverview()
