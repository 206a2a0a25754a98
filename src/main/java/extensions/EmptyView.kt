package extensions

import android.view.View
import android.view.ViewGroup
import app.ui2.getChildViews

/** Leaves the screen empty: every view of this root is hidden. */
fun View.showEmpty() {
    (this as? ViewGroup)?.getChildViews()?.forEach { it.visibility = View.GONE }
}
