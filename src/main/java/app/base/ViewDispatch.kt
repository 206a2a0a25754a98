package app.base

import android.view.View
import app.action.Action

/**
 * The receiver form of dispatchEvent that views call: hands the action to the App's store
 * (App.sendError) through the application context. App is not in the build yet, so the call is
 * looked up by name; once AppHelpers.kt compiles this body becomes `dispatchEvent(this, action)`.
 */
fun View.dispatchEvent(action: Action) {
    val app = context.applicationContext
    app.javaClass.getMethod("sendError", Action::class.java).invoke(app, action)
}
