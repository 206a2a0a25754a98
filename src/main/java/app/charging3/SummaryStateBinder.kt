/*
 * Applies each station rating state to the summary screen. Success dismisses the shared rating
 * dialog and shows a thanks snackbar; failure logs the error and shows its description while the
 * dialog stays open; other states show no message. After each state, the progress view is visible
 * only while the state is Pending.
 */
package app.charging3

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.api.ApiError
import app.http.Empty
import app.http.DataState
import app.http.Result2
import app.http.describeError
import app.http.logError
import sk.zse.drive.R
import app.ui2.getString
import app.ui2.setVisible
import app.ui2.showSnackbar

class SummaryStateBinder(
    private val dialog: AlertDialog,
    private val summaryView: View
) : (Empty, Result2<ApiError, DataState<Unit>>) -> Unit {
    override fun invoke(
        scope: Empty,
        state: Result2<ApiError, DataState<Unit>>
    ) {
        summaryView.run {
            when (state) {
                is Result2.Success -> {
                    dialog.dismiss()
                    findViewById<CoordinatorLayout>(R.id.summary_coordinator)
                        .showSnackbar(getString(R.string.charging_rating_thanks))
                }
                is Result2.Failure -> {
                    findViewById<CoordinatorLayout>(R.id.summary_coordinator)
                        .showSnackbar(state.error.logError().describeError(context))
                }
                else -> {
                }
            }

            findViewById<View>(R.id.summary_progress).setVisible(state is Result2.Pending)
        }
    }
}
