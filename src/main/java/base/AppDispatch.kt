package base

import android.content.Context
import android.view.View
import app.action.Action
import app.base.dispatchEvent

/*
 * dispatchEvent in the receiver forms the screens call; see app.base.dispatchEvent.
 */

fun Context.dispatchEvent(action: Action) = dispatchEvent(this, action)
fun View.dispatchEvent(action: Action) = dispatchEvent(this, action)
