package app.onboarding

import android.view.View

/** The binders of the welcome and walkthrough screens, as their activities pass them. */
fun welcomeView(view: View) = view.bindWelcome()

fun walkthrough(view: View) = view.bindWalkthrough()
