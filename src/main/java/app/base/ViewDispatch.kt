package app.base

import android.view.View
import app.action.Action

/**
 * The receiver form of dispatchEvent that views call: hands the action to the App's store.
 */
fun View.dispatchEvent(action: Action) = dispatchEvent(this, action)
