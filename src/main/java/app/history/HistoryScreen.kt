/*
 * Binds the history screen, with tabbed pages, a year and month picker in a bottom sheet, and an
 * empty screen shown while not logged in. The picker pushes its choices into shared subjects
 * (monthSubject, or yearSubject in year-only mode), and the tab pager follows scrollSubject.
 * bindHistory does its wiring only once the view is attached, and it calls yearsAndMonthPicker
 * before binding the session state.
 */
package app.history

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import app.base.appOf
import app.charging.HistoryKey
import app.charging.SessionState
import app.data.history.currentMonth
import app.data.store.yearSubject
import app.data.prefs.TabPosition
import app.data.prefs.scrollSubject
import app.http.whenAttached
import app.onboarding.startWelcomeFromView as startWelcomeActivity
import app.tabs.onTabSelected
import app.ui2.setHidden
import app.ui2.setVisible
import app.ui2.string
import sk.zse.drive.R
import io.reactivex.subjects.BehaviorSubject
import java.text.DecimalFormat
import java.util.Date

/**
 * BehaviorSubject replays its latest value to each new subscriber, so a new subscriber starts from
 * the last chosen month or, before any choice, from currentMonth().
 */
val monthSubject = BehaviorSubject.createDefault(currentMonth())

/**
 * Prints at most two decimals and drops trailing zeros: 3.456 becomes "3.46" and 2.0 becomes "2".
 */
val decimalFormat = DecimalFormat("0.##")

fun View.bindHistory(trip: TabPosition?) = whenAttached {
    // Each bind resets the selection to the current month, so a month chosen in an earlier binding
    // is not carried over.
    monthSubject.onNext(currentMonth())
    findViewById<Toolbar>(R.id.history_toolbar).title = string(R.string.history_toolbar)
    yearsAndMonthPicker(true, findViewById<LinearLayout>(R.id.picker), null)
    // Logged-in users see the tabs, pager and picker; anyone else sees only the empty screen,
    // whose action opens the welcome flow.
    bind(appOf(this@bindHistory).sessionState()) {
        findViewById<TabLayout>(R.id.history_tabs).setVisible(it is SessionState.Logged)
        findViewById<ViewPager>(R.id.history_viewpager).setVisible(it is SessionState.Logged)
        findViewById<LinearLayout>(R.id.picker).setVisible(it is SessionState.Logged)
        findViewById<View>(R.id.history_not_logged).apply {
            findViewById<ImageView>(R.id.empty_screen_image).setImageResource(R.drawable.img_unlogged)
            findViewById<TextView>(R.id.empty_screen_title).text = string(R.string.unlogged_title)
            findViewById<TextView>(R.id.empty_screen_message).text = string(R.string.unlogged_message_history)
            findViewById<TextView>(R.id.empty_screen_action).text = string(R.string.unlogged_action)
            findViewById<TextView>(R.id.empty_screen_action).setOnClickListener { startWelcomeActivity() }
            setVisible(it !is SessionState.Logged)
        }
    }
    findViewById<TabLayout>(R.id.history_tabs).setupWithViewPager(findViewById<ViewPager>(R.id.history_viewpager))
    findViewById<ViewPager>(R.id.history_viewpager).adapter = HistoryPagerAdapter(context, this@bindHistory)
    // Keeps up to three pages on each side of the current page alive instead of recreating them
    // when swiped.
    findViewById<ViewPager>(R.id.history_viewpager).offscreenPageLimit = 3
    // The picker is hidden while the selected tab is 3 and shown otherwise.
    findViewById<TabLayout>(R.id.history_tabs).onTabSelected { findViewById<LinearLayout>(R.id.picker).setVisible(it.position != 3) }
    bind(scrollSubject) { findViewById<ViewPager>(R.id.history_viewpager).setCurrentItem(it) }
    // A non-null trip pushes its tab into scrollSubject, and the binding above then moves the
    // pager to that tab.
    trip?.let {
        scrollSubject.onNext(it.tab)
    }
}

fun View.yearsAndMonthPicker(withMonth: Boolean, showPickerButton: View, initialYear: Int?) {
    findViewById<NumberPicker>(R.id.picker_year).apply {
        minValue = 2017
        // java.util.Date counts years from 1900 and months from 0, so 1900 is added here and
        // months run from 0 to 11.
        val currentYear = Date().year + 1900
        // If the clock reports a year before 2017, the maximum falls back to 2018 so that the
        // range starting at 2017 stays valid.
        val maxYear = if (currentYear >= 2017) currentYear else 2018
        maxValue = maxYear
        value = initialYear ?: maxYear
    }
    if (withMonth) {
        // The current year only offers the months up to the current one
        findViewById<NumberPicker>(R.id.picker_year).setOnValueChangedListener { _, _, newVal ->
            findViewById<NumberPicker>(R.id.picker_month).maxValue = if (newVal == Date().year + 1900) Date().month else 11
        }
        // The picker starts on the current month, and it can go no later than that month because
        // its maximum is also the current month.
        findViewById<NumberPicker>(R.id.picker_month).apply {
            minValue = 0
            maxValue = Date().month
            displayedValues = resources.getStringArray(R.array.history_months)
            value = Date().month
        }
    }
    // The sheet starts hidden and is hideable, so it only appears when showPickerButton is tapped.
    val behavior = BottomSheetBehavior.from(findViewById<FrameLayout>(R.id.history_bottom_sheet))
    behavior.apply {
        isHideable = true
        state = BottomSheetBehavior.STATE_HIDDEN
    }
    behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // The dim background is visible while the sheet is dragging, settling or expanded, and
            // hidden in every other state.
            findViewById<View>(R.id.terms_background).setVisible(newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_DRAGGING)
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    })
    if (withMonth) {
        findViewById<CardView>(R.id.picker_year_month_ok).setOnClickListener {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            postDelayed({
                // The picker month is 0 to 11, so 1 is added: a picker value of 0 with year 2017
                // emits HistoryKey(1, 2017). The emission waits 300 ms after the sheet is told to
                // hide.
                monthSubject.onNext(HistoryKey(findViewById<NumberPicker>(R.id.picker_month).value + 1, findViewById<NumberPicker>(R.id.picker_year).value))
            }, 300)
        }
    } else {
        findViewById<CardView>(R.id.picker_year_ok).setOnClickListener {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            postDelayed({
                yearSubject.onNext(findViewById<NumberPicker>(R.id.picker_year).value)
            }, 300)
        }
    }
    // Tapping the dim background closes the sheet without emitting a selection.
    findViewById<View>(R.id.terms_background).setOnClickListener {
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }
    // Shows either the year-and-month controls or the year-only OK button, depending on withMonth,
    // and then opens the sheet.
    showPickerButton.setOnClickListener {
        findViewById<NumberPicker>(R.id.picker_month).setVisible(withMonth)
        findViewById<View>(R.id.picker_separator).setVisible(withMonth)
        findViewById<CardView>(R.id.picker_year_month_ok).setVisible(withMonth)
        findViewById<CardView>(R.id.picker_year_ok).setHidden(withMonth)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
