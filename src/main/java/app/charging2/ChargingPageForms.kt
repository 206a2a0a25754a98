package app.charging2

import android.view.View
import app.charging.ChargingState
import app.charging.PrivateStationInfo

/*
 * The charging pages' functions under the names and forms the private page calls them.
 */

fun resetChargeImage(view: View) = view.resetChargeImage()

fun View.showChargingState(chargingState: ChargingState.Charging) = runningCharging(chargingState)

val PrivateStationInfo.connectors get() = connectorsItem

typealias StartChargingRequest = StartChargingData
