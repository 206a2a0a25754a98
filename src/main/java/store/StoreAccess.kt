package store

import android.app.Activity
import android.content.Context
import android.view.View
import app.App
import app.action.Action
import app.base.appOf
import app.base.dispatchEvent

/*
 * The App (the store) and its dispatch under the names some screens import from this package.
 */

fun Activity.appOfActivity(): App = appOf(this)
fun View.action(action: Action) = dispatchEvent(this, action)
fun Context.dispatchContextEvent(action: Action) = dispatchEvent(this, action)
