/*
 * Sets up the scanner screen once the view is attached: a toolbar with a white back arrow and a
 * flash button visible only if the device reports a camera flash. It also feeds each new scanned
 * code through validation into BindStationState. Scanned codes are parsed as URIs carrying
 * connectorID and evseID query parameters. A code without both shows a snackbar and produces no
 * validation.
 */
package photo

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.StationAction
import app.charging.ConnectorId
import app.charging.EvseConnectorId
import app.charging.EvseId
import app.charging.ValidateStationDetail
import app.http.DataState
import app.http.Result2
import app.http.filterNotNull
import app.http.setToolbar
import app.http.whenAttached
import app.ui2.activity
import app.ui2.getDrawable
import app.ui2.getString
import app.ui2.hasCameraFlash
import app.ui2.setVisible
import app.ui2.showSnackBar
import app.ui2.tintDrawable
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.Observable
import io.reactivex.ObservableSource
import app.api.ApiError
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import app.appOf
import app.base.dispatchEvent
import ui.charging.scanner.ScannerActivity

/**
 * Wires up the scanner screen while the view is attached.
 */
fun attachScanner(view: View) {
    view.whenAttached {
        // The cast throws if the view is hosted by any other activity.
        val activity = view.activity as ScannerActivity

        view.setToolbar(view.findViewById<Toolbar>(ViewIds.scanner_toolbar))
        view.findViewById<Toolbar>(ViewIds.scanner_toolbar).apply {
            val upArrow = view.getDrawable(R.drawable.ic_arrow_back_black_24dp)
                .mutate()
            upArrow.tintDrawable(R.color.white, view.context)
            navigationIcon = upArrow
        }

        // distinctUntilChanged ignores a code identical to the previous one. switchMap drops an
        // earlier validation once a newer code arrives, so only the latest result reaches
        // BindStationState.
        bind(activity.scannedCodes
            .distinctUntilChanged()
            .filterNotNull()
            .switchMap { scannedCode ->
                resolveEvseConnId(view, scannedCode)
            }, BindStationState(view))

        view.findViewById<FloatingActionButton>(ViewIds.scanner_flash).apply {
            setVisible(view.context.hasCameraFlash())
            setOnClickListener(FlashToggleListener(activity))
        }
    }
}

/**
 * Starts [ScannerActivity].
 */
fun openScanner(view: View) {
    view.context.startActivity(Intent(view.context, ScannerActivity::class.java))
}

// Reads the connector and EVSE ids from a scanned code and validates the station; a malformed code shows a snackbar.
private fun resolveEvseConnId(view: View, scannedCode: String): ObservableSource<Pair<Result2<ApiError, DataState<ValidateStationDetail>>, EvseConnectorId>> {
    return try {
        // Both parameters are required: a missing one makes !! throw into the catch. For example,
        // a code with only evseID gives the wrong-format snackbar and an empty stream.
        val connId = Uri.parse(scannedCode).getQueryParameter("connectorID")!!
        val evseId = Uri.parse(scannedCode).getQueryParameter("evseID")!!
        EvseConnectorId(EvseId(evseId), ConnectorId(connId)).also {
            // The ValidateStation event is dispatched before validateStation is called below.
            view.dispatchEvent(StationAction.ValidateStation(it))
        }
    } catch (ex: Throwable) {
        view.findViewById<CoordinatorLayout>(ViewIds.scanner_coordinator)
            .showSnackBar(getString(view, R.string.scanner_wrong_format))
        // Null skips validateStation and falls through to Observable.empty().
        null
    }?.let { evseConnId ->
        view.appOf().validateStation(evseConnId).map { result ->
            result to evseConnId
        }
    } ?: Observable.empty()
}
