/*
 * Pager adapter that inflates walkthrough_item for each page and runs the binder at that position
 * of pages on it; getCount follows the list, so adding a binder adds a page.
 */
package app.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import sk.zse.drive.R

/** The walkthrough's three pages: the station map, charging, and the charging card. */
class WalkthroughAdapter : PagerAdapter() {
    private val pages: List<View.() -> Unit> = listOf(View::bindStationCard, View::bindElectrocarCard, View::bindChargingCard)

    override fun getCount() = pages.size

    /**
     * instantiateItem returns the page view itself, hence the identity check.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        LayoutInflater.from(container.context).inflate(R.layout.walkthrough_item, container, false).also {
            pages[position](it)
            container.addView(it)
        }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
