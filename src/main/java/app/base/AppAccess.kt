package app.base

import android.app.Activity
import android.content.Context
import android.view.View
import app.App
import app.action.Action

/*
 * The names the screens reach the App (the store) and its dispatch under; each returns the one App
 * or hands the action to dispatchEvent.
 */

val View.app: App get() = appOf(this)
val View.state: App get() = appOf(this)
val View.emitter: App get() = appOf(this)
fun Activity.appStore(): App = appOf(this)

fun View.dispatch(action: Action) = dispatchEvent(this, action)
fun Context.dispatch(action: Action) = dispatchEvent(this, action)
fun View.appDispatchEvent(action: Action) = dispatchEvent(this, action)
