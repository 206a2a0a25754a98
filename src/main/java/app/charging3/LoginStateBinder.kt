/*
 * Updates the charging screen for each pair of session and charging state. A logged-out session
 * fills and shows the login list with an unlogged message; otherwise that list is hidden. An
 * active charge puts the car's maker and name in the toolbar and moves the pager to page 1 for
 * private charging or page 0 otherwise, while the idle state restores the default title. Tabs show
 * only while idle.
 */
package app.charging3

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.charging.ChargingState
import app.charging.SessionState
import app.http.Empty
import app.ui2.getString
import app.ui2.setVisible
import com.google.android.material.tabs.TabLayout
import common.RecyclerListView
import app.data.prefs.showUnloggedScreen
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R

internal class LoginStateBinder(private val view: View) : (Empty, Pair<SessionState, ChargingState>) -> Unit {
    override fun invoke(argument: Empty, value: Pair<SessionState, ChargingState>) {
        fun loginSwitch(isLoggedOut: Boolean) {
            if (isLoggedOut) {
                view.findViewById<RecyclerListView>(ViewIds.chargeLoginRecycler)
                    .showUnloggedScreen(message = view.getString(R.string.unlogged_message_charging))
            }
        }

        fun chargingSwitch(chargingState: ChargingState) {
            if (chargingState is ChargingState.Charging) {
                // Falls back to the undefined string when the car or its manufacturer is missing;
                // a missing car name leaves an empty subtitle.
                view.findViewById<Toolbar>(ViewIds.chargingToolbar).title = chargingState.car?.manufacturer?.name ?: view.getString(R.string.undefined)
                view.findViewById<Toolbar>(ViewIds.chargingToolbar).subtitle = chargingState.car?.name ?: ""

                val pagePosition = if (chargingState.isPrivate) 1 else 0
                // Passing false switches pages without the scroll animation.
                view.findViewById<ViewPager>(ViewIds.chargingPager).setCurrentItem(pagePosition, false) // 1 if is private
            } else if(chargingState is ChargingState.Idle) {
                view.findViewById<Toolbar>(ViewIds.chargingToolbar).title = view.getString(R.string.charge_title)
                view.findViewById<Toolbar>(ViewIds.chargingToolbar).subtitle = ""
            }
        }

        val (sessionState, chargingState) = value
        val isLoggedOut = sessionState is SessionState.EmptyState
        loginSwitch(isLoggedOut)
        chargingSwitch(chargingState)

        view.findViewById<RecyclerListView>(ViewIds.chargeLoginRecycler).setVisible(isLoggedOut)
        view.findViewById<TabLayout>(ViewIds.chargingTabs).setVisible(chargingState is ChargingState.Idle)
    }
}
