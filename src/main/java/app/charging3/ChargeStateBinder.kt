/*
 * Opens the charging summary on the bound view when summary state arrives as a success; other
 * results are ignored.
 */
package app.charging3

import android.view.View
import app.http.DataState
import app.http.Empty
import app.http.Result2
import app.charging.HistoryItem
import app.api.ApiError

internal class ChargeStateBinder(private val view: View) : (Empty, Result2<ApiError, DataState<HistoryItem>>) -> Unit {
    override fun invoke(argument: Empty, state: Result2<ApiError, DataState<HistoryItem>>) {
        if (state is Result2.Success) {
            // The !! throws if a success carries null data.
            view.startChargingSummary(state.value.data!!, true)
        }
    }
}
