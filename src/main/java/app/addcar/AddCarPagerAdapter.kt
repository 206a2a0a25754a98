package app.addcar

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.charging.Car
import app.ui2.inflate
import sk.zse.drive.R

/**
 * Always exactly two pages, both built from the add_car_list layout and bound differently.
 */
class AddCarPagerAdapter(val openForResult: Boolean, val selectedCar: Car?) : PagerAdapter() {
	/**
	 * Return the number of views available.
	 */
	override fun getCount() = 2

	/**
	 * Remove a page for the given position.
	 *
	 * @param container The containing View from which the page will be removed.
	 * @param position  The page position to be removed.
	 * @param obj       The page view to remove.
	 */
	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		// The cast holds because instantiateItem returns the page view itself as its key.
		container.removeView(obj as View)
	}

	/**
	 * Create the page for the given position and add it to the container.
	 *
	 * @param container The containing View in which the page will be shown.
	 * @param position  The page position to be instantiated.
	 * @return The view of the new page.
	 */
	override fun instantiateItem(container: ViewGroup,
	                             position: Int): View {
		// Position 0 binds the add-car state and position 1 binds the car models. Any other
		// position is out of range for getCount.
		val page = when (position) {
			0 -> {
				container.inflate(R.layout.add_car_list).apply {
					bindAddCarState(openForResult, selectedCar)
				}
			}
			1 -> {
				container.inflate(R.layout.add_car_list).apply {
					bindCarModels(openForResult, selectedCar)
				}
			}
			else -> throw RuntimeException("No more pages here in ${AddCarPagerAdapter::class.java.simpleName}")
		}
		// The returned key must be the added view itself, because isViewFromObject compares by
		// identity.
		container.addView(page)
		return page
	}

	/**
	 * Determines whether a page View is the given key object.
	 *
	 * @param view Page View to check
	 * @param obj Key object to check
	 * @return true if `view` is the same instance as `obj`
	 */
	override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
