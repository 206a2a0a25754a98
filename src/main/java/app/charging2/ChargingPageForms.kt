package app.charging2

import android.view.View
import app.charging.ChargingState
import app.charging.PrivateStationInfo
import io.reactivex.subjects.Subject

/*
 * The charging pages' functions under the names and forms the private page and the payment result
 * call them.
 */

fun resetChargeImage(view: View) = view.resetChargeImage()

fun View.showChargingState(chargingState: ChargingState.Charging) = runningCharging(chargingState)

val PrivateStationInfo.connectors get() = connectorsItem

typealias StartChargingRequest = StartChargingData

/** onNext under the name the payment result calls it. */
fun <T : Any> Subject<T>.emit(value: T) = onNext(value)
