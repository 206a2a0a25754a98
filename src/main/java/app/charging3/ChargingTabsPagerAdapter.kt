/*
 * Supplies a two-page ViewPager: instantiateItem inflates and binds the public or private charging
 * layout, then adds it to the container. The returned view serves as its own page key, which
 * isViewFromObject and destroyItem rely on.
 */
package app.charging3

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.charging2.chargePublic
import app.charging2.bindChargingScreen
import app.ui2.getStringResource
import app.ui2.inflate
import sk.zse.drive.R

/**
 * Pager adapter for the public and private charging pages.
 */
class ChargingTabsPagerAdapter(private val context: Context) : PagerAdapter() {
	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

	/**
	 * Titles use the same index order as instantiateItem: 0 is public and 1 is private. Any other
	 * position throws from the list lookup.
	 */
	override fun getPageTitle(position: Int) = listOf(
			context.getStringResource(R.string.charging_public),
			context.getStringResource(R.string.charging_private),
	)[position]

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val view = container.run {
			when (position) {
				0 -> inflate(R.layout.charging_public).also { it.chargePublic() }
				1 -> inflate(R.layout.charging_private).also { bindChargingScreen(it) }
				else -> throw RuntimeException("No more pages here in ${ChargingTabsPagerAdapter::class.java.simpleName}")
			}
		}
		container.addView(view)
		return view
	}

	/**
	 * Must match the when branches; a larger count would reach the RuntimeException.
	 */
	override fun getCount() = 2
	override fun isViewFromObject(view: View, obj: Any) = view == obj
}
