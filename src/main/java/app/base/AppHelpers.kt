package app.base

import android.app.Activity
import android.content.Context
import android.view.View
import app.App
import app.action.Action
import app.serialization.cancelPin
import app.serialization.changePin
import app.serialization.chargingState
import app.serialization.newPin
import app.serialization.pinType
import app.serialization.premiumPrograms
import app.serialization.registerTypes
import app.serialization.registrationEdit
import app.serialization.session
import app.serialization.userPrograms
import app.ui2.activityOf
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import premium.screenFactory

/**
 * Create an instance of gson extended with those complicated parsers
 */
val gson: Gson = GsonBuilder()
	.registerTypes(
		session,
		registrationEdit,
		chargingState,
		pinType,
		newPin,
		changePin,
		cancelPin,
		premiumPrograms,
		userPrograms,
		screenFactory,
	)
	.create()

/**
 * Throws ClassCastException unless the application class is App.
 */
fun appOf(activity: Activity) = activity.application as App

fun appOf(view: View) = activityOf(view).application as App

/**
 * Goes through applicationContext, so any Context works; both overloads pass the action to
 * App.dispatch.
 */
fun dispatchEvent(context: Context, action: Action) = (context.applicationContext as App).dispatch(action)
fun dispatchEvent(view: View, action: Action) = appOf(view).dispatch(action)

/**
 * The same helpers, for the callers that reach them through the AppHelpers object.
 */
object AppHelpers {
	val gson get() = app.base.gson
	fun gson() = app.base.gson
	fun appOf(activity: Activity) = app.base.appOf(activity)
	fun appOf(view: View) = app.base.appOf(view)
	fun dispatchEvent(context: Context, action: Action) = app.base.dispatchEvent(context, action)
	fun dispatchEvent(view: View, action: Action) = app.base.dispatchEvent(view, action)
}
