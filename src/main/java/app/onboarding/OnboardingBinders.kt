package app.onboarding

import android.view.View

/** The binders the welcome and walkthrough activities pass to their layouts. */
fun welcomeView(view: View) = view.bindWelcome()

fun walkthrough(view: View) = view.bindWalkthrough()
