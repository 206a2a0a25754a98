/*
 * Supplies five pager screens: each page is inflated from its own layout and bound by its setup
 * function when the pager requests it, then removed when it is destroyed. The page view itself
 * serves as the key object.
 */
package app.data.prefs

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.charging3.setupChargingScreen
import app.devices.home
import app.history.bindHistory
import app.ui2.inflate
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import premium.bindProfileScreen
import sk.zse.drive.R

internal class MainPagerAdapter(
        private val showTab: () -> Unit,
        private val locationPermissionGranted: BehaviorSubject<Boolean>,
        private val resumed: Observable<Unit>,
        private val tabPosition: TabPosition?) : PagerAdapter() {

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        // Positions 0 to 4 map to home, map, charge, history and profile; any other position
        // throws, so this list and getCount must change together.
        val view = when (position) {
            0 -> container.inflate(R.layout.home).apply { home(locationPermissionGranted) }
            1 -> container.inflate(R.layout.map).apply { bindStationMap(this, locationPermissionGranted, resumed) }
            2 -> container.inflate(R.layout.charge).apply { setupChargingScreen() }
            3 -> container.inflate(R.layout.history).apply { bindHistory(tabPosition)}
            4 -> container.inflate(R.layout.profile).apply { bindProfileScreen() }
            else -> throw RuntimeException("No more pages here in ${MainPagerAdapter::class.java.simpleName}")
        }
        container.addView(view)
        return view
    }

    override fun getCount() = 5

    /**
     * An identity check is enough because instantiateItem returns the view itself as the key.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj
}
