package app.data.prefs

import android.view.View

/** The binders of the login and terms screens, as their activities pass them. */
fun loginView(view: View) = view.setupLoginView()

fun termsAndConditions(view: View) = view.termsAndConditions()
