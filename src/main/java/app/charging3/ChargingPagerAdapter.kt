/*
 * Supplies the two pages of the charging intro pager: page 0 inflates and sets up the intro
 * layout, and page 1 inflates the loading layout and adjusts its height.
 */
package app.charging3

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.ui2.inflate
import sk.zse.drive.R

class ChargingPagerAdapter : PagerAdapter() {

    override fun getCount(): Int = 2
    /**
     * Each page object is its inflated view, so the identity check matches them and destroyItem
     * can cast it back to View.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val item = when (position) {
            0 -> container.inflate(R.layout.charging_init_intro).apply { setupChargeInitView() }
            1 -> container.inflate(R.layout.charging_init_loading).apply { updateLayoutHeight() }
            else -> throw RuntimeException("No more pages here in ${ChargingPagerAdapter::class.java.simpleName}")
        }
        container.addView(item)
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
