/*
 * Refreshes charging data each time the pager settles on a page, dispatching request events
 * through the view it was built with.
 */
package app.charging3

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.action.ChargingEvent
import app.base.dispatchEvent

class ChargePageChangeListener(private val view: View) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Page 0 requests only the history, while any other page requests the status first and then
     * the history.
     */
    override fun onPageSelected(position: Int) {
        if (position == 0)
            view.dispatchEvent(ChargingEvent.GetChargingHistoryRequest)
        else {
            view.dispatchEvent(ChargingEvent.GetChargingStatusRequest)
            view.dispatchEvent(ChargingEvent.GetChargingHistoryRequest)
        }
    }
}
