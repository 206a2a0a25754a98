package app.store

import android.app.Activity
import android.view.View
import app.App
import app.action.Action
import app.base.appOf
import app.base.dispatchEvent

/*
 * The App (the store) and its dispatch under the names some screens import from this package.
 */

fun View.stateOf(): App = appOf(this)
fun View.send(action: Action) = dispatchEvent(this, action)
fun Activity.dispatchActivityEvent(action: Action) = dispatchEvent(this, action)
