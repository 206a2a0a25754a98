/*
 * Builds the four pages of a history pager: three pages share one layout and differ only in the
 * filter passed to bindSummary, and the fourth inflates a separate invoices layout. The ViewPager
 * calls instantiateItem to create a page and add it to the container, and later calls destroyItem
 * to remove the same view.
 */
package app.history

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.data.store.HistoryFilter
import app.data.store.attachInvoices
import app.data.store.bindSummary
import sk.zse.drive.R
import app.ui2.getStringResource
import app.ui2.inflate

class HistoryPagerAdapter(private val context: Context, val parentView: View) : PagerAdapter() {
    /**
     * The count of 4 must match the four titles in getPageTitle and the four branches in
     * instantiateItem; any position of 4 or more makes both of them throw.
     */
    override fun getCount(): Int = 4

    /**
     * instantiateItem returns the inflated view itself as the page key, so identity comparison is
     * enough to match a view to its page.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun getPageTitle(position: Int): CharSequence = listOf(
        context.getStringResource(R.string.history_tab_summary),
        context.getStringResource(R.string.history_tab_public),
        context.getStringResource(R.string.history_tab_private),
        context.getStringResource(R.string.history_tab_invoices)
    )[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view = when (position) {
            0 -> container.inflate(R.layout.history_tab).apply {
                bindSummary(this, HistoryFilter.OVERALL)
            }
            1 -> container.inflate(R.layout.history_tab).apply {
                bindSummary(this, HistoryFilter.PUBLIC)
            }
            2 -> container.inflate(R.layout.history_tab).apply {
                bindSummary(this, HistoryFilter.PRIVATE)
            }
            3 -> container.inflate(R.layout.invoices_tab).apply {
                // Only the invoices page receives parentView, which the adapter's caller supplies.
                attachInvoices(parentView)
            }
            else -> throw RuntimeException("No more pages here in ${HistoryPagerAdapter::class.java.simpleName}")
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
