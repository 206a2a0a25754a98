/*
 * Draws a bottom tab bar whose tabs are the child views of the bottomBarContainer layout.
 * onFinishInflate fills each tab's title and icon from resource arrays, hooks its click to
 * selectTab and selects tab 0. selectTab emits the new index on selectionStream, then retints
 * every tab and animates the label sizes. Which tab is selected lives only in each child's tag,
 * true or false.
 */
package ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.Observable
import extensions.childViews
import extensions.tintViews
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import io.reactivex.subjects.PublishSubject

class BottomNavigationView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

	private val selectionSubject: PublishSubject<Int> = PublishSubject.create()

	/**
	 * hide() hands callers an Observable only, so only selectTab can emit.
	 */
	val selectionStream: Observable<Int> get() = selectionSubject.hide()

	private fun animateSize(
		textView: TextView,
		fromSizePx: Float,
		toSizePx: Float
	) {
		val animator = ValueAnimator.ofFloat(fromSizePx, toSizePx)
		animator.duration = 100
		animator.addUpdateListener { animationUpdate ->
			textView.textSize = animationUpdate.animatedValue as Float
		}
		animator.start()
	}

	fun selectTab(index: Int) {
		val bottomBarContainer = findViewById<LinearLayout>(ViewIds.bottomBarContainer)
		val allViews = bottomBarContainer.childViews
		// Gives -1 when no tab is tagged true, as on the first call from onFinishInflate.
		val currentIndex = allViews.indexOfFirst { view ->
			view.tag == true
		}
		// Tapping the tab that is already selected emits nothing and changes nothing.
		if (currentIndex != index) {
			selectionSubject.onNext(index)
			// getOrNull(-1) is null, so no label shrinks when nothing was selected before.
			if (allViews.getOrNull(currentIndex) != null) {
				val nav = allViews[currentIndex].findViewById<TextView>(ViewIds.bottomNavigationText)
				animateSize(nav, 14.0f, 12.0f)
			}

			// fold only serves as a position counter: acc is the index of the child being visited.
			allViews.fold(0) { acc, view ->
				if (acc == index) {
					// Selected.
					view.tag = true

					tintViews(view.context, R.color.colorPrimary,
						view.findViewById<TextView>(ViewIds.bottomNavigationText),
						view.findViewById<ImageView>(ViewIds.bottomNavigationIcon)
					)

					val nav = view.findViewById<TextView>(ViewIds.bottomNavigationText)
					animateSize(nav, 12.0f, 14.0f)
				} else {
					view.tag = false

					tintViews(view.context, android.R.color.darker_gray,
						view.findViewById<TextView>(ViewIds.bottomNavigationText),
						view.findViewById<ImageView>(ViewIds.bottomNavigationIcon)
					)
				}
				acc + 1
			}
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		val res = resources
		val mTitles = res.getStringArray(R.array.bottom_bar_titles)
		val mImages = res.obtainTypedArray(R.array.bottom_images)
		val bottomBarContainer = findViewById<LinearLayout>(ViewIds.bottomBarContainer)
		// Tabs match array entries by child position, so the titles array needs at least one entry
		// per child or indexing throws.
		bottomBarContainer.childViews.fold(0) { acc, view ->
			view.findViewById<TextView>(ViewIds.bottomNavigationText).text = mTitles[acc]
			view.findViewById<ImageView>(ViewIds.bottomNavigationIcon).setImageResource(mImages.getResourceId(acc, -3000))

			view.tag = false
			// Each listener keeps its own acc, so tab n always calls selectTab(n).
			view.setOnClickListener {
				selectTab(acc)
			}

			acc + 1
		}
		mImages.recycle()
		// No tab is tagged yet, so this emits 0 on selectionStream and highlights the first tab.
		selectTab(0)
	}
}
