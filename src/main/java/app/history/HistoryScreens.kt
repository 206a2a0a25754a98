package app.history

import android.view.View

/** The number format of the history screens and their year (and month) picker. */
object HistoryScreen {
    val decimalFormat get() = app.history.decimalFormat

    /** The year (and month) picker of the history screen, opened by the given button. */
    fun setupYearMonthPicker(view: View, withMonth: Boolean, button: View, initialYear: Int?) =
        view.yearsAndMonthPicker(withMonth, button, initialYear)
}
