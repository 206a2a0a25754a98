/*
 * Handles each station-validation result paired with the scanned connector id on the scanner
 * screen. A success opens a roaming dialog, a not-chargeable dialog or the charging preview. A
 * failure shows a snackbar chosen by its HTTP code. It is a two-argument function object whose
 * first argument is ignored, so only the pair is read. After any branch runs, the progress
 * indicator is updated from the same result.
 */
package photo

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.charging.EvseConnectorId
import app.charging.ProviderType
import app.charging.ValidateStationDetail
import app.charging3.openChargingPreview
import app.charging3.showChargeableDialog
import app.charging3.showRoamingDialog
import app.http.Empty
import app.http.DataState
import app.http.Result2
import app.http.hasHttpCode
import app.http.describeParsingError
import app.http.logError
import app.ui2.clearErrors
import app.ui2.getString
import app.ui2.setVisible
import app.ui2.showSnackBar
import app.api.ApiError
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import java.net.HttpURLConnection

internal class BindStationState(private val view: View) : (Empty, Pair<Result2<ApiError, DataState<ValidateStationDetail>>, EvseConnectorId>) -> Unit {
    override fun invoke(p: Empty, result: Pair<Result2<ApiError, DataState<ValidateStationDetail>>, EvseConnectorId>) {
        val response = result.first
        val evseConnId = result.second

        when (response) {
            is Result2.Success -> {
                // Assumes every success carries data, so a null data value throws here.
                val station = response.value.data!!
                // The order decides the outcome: a roaming station gets the roaming dialog even if
                // canUserCharge is false, and a null canUserCharge does not equal false, so it
                // opens the preview.
                when {
                    station.contractor == ProviderType.ROAMING ->
                        view.showRoamingDialog()
                    station.canUserCharge == false ->
                        view.showChargeableDialog()
                    else -> {
                        clearErrors(view)
                        view.openChargingPreview(evseConnId.connID, station)
                    }
                }
            }
            is Result2.Failure -> {
                when {
                    // Only 404 and 409 get fixed messages. Any other error is logged first, then
                    // described with error_validate_station passed as the fallback text.
                    response.error.hasHttpCode(HttpURLConnection.HTTP_NOT_FOUND) -> {
                        view.findViewById<CoordinatorLayout>(ViewIds.scanner_coordinator)
                                .showSnackBar(getString(view, R.string.station_station_connector_not_found))
                    }
                    response.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT) -> {
                        view.findViewById<CoordinatorLayout>(ViewIds.scanner_coordinator)
                                .showSnackBar(getString(view, R.string.station_already_charging))
                    }
                    else -> {
                        view.findViewById<CoordinatorLayout>(ViewIds.scanner_coordinator).showSnackBar(response.error
                                .logError()
                                .describeParsingError(view.context, getString(view, R.string.error_validate_station)))
                    }
                }
            }
            else -> {}
        }

        // This runs for every result, so the spinner shows only for Pending and hides after
        // success or failure. Results that are neither success nor failure change nothing else.
        view.findViewById<View>(ViewIds.scanner_progress).setVisible(response is Result2.Pending)
    }

}
