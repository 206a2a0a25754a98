package app.charging3

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import app.action.UserAction
import app.action.ChargingEvent
import android.view.View
import app.charging.SessionState
import app.charging.CarId
import app.charging.ChargingState
import app.charging.ConnectorId
import app.charging.EvseId
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.BackendRule
import testing.app
import testing.latest
import testing.texts
import testing.user
import testing.waitUntil
import ui.MainActivity

/** A registered user who owns the catalogue's car "c1" (Example Motors City 40). */
fun BackendRule.driverWithCar(): JsonObject = user().apply {
    add("cars", JsonArray().apply { add(backend.table("carModels")["c1"]!!.deepCopy()) })
}

/** Starts a charging as the start screen does, and waits until the app holds it. */
fun chargeAt(evse: String, connector: String = "1", car: String? = null) {
    val charging = app.chargingState().latest()
    app.dispatch(ChargingEvent.StartCharging(EvseId(evse), ConnectorId(connector), car?.let(::CarId)))
    waitUntil { charging() is ChargingState.Charging }
}

/** The main screen on its charging tab, as a tap on a charging notification opens it. */
fun openChargingTab(): MainActivity =
    testing.start(Intent(app, MainActivity::class.java).putExtra("SCROLL_TO_POSITION", 2))

/** Waits for the app to start an activity that [match]es, and gives its intent (others are skipped). */
fun awaitIntent(match: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    waitUntil {
        found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)
        found != null
    }
    return found!!
}

fun awaitStarted(type: Class<out Activity>) = awaitIntent { it.component?.className == type.name }

/** A page the app hands to the browser. */
fun awaitBrowser() = awaitIntent { it.action == Intent.ACTION_VIEW && it.component == null }

/** A guest: the device's session without a user. */
fun guest() {
    val session = app.observeSession().latest()
    app.dispatch(UserAction.Start)
    waitUntil { session() is SessionState.NotLogged }
}

/** A view in an app screen (the summary, shown empty) that opens the next screens. */
fun host(): View = testing.start<ui.charging.ChargingSummaryActivity>().findViewById(android.R.id.content)

/** Waits for a new dialog, and gives it. */
fun awaitDialog(after: Dialog? = ShadowDialog.getLatestDialog()): Dialog {
    waitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== after && it.isShowing } }
    return ShadowDialog.getLatestDialog()
}
