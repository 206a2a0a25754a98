package app.ui2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Returns a list containing all the [View] objects that are children of the current [ViewGroup]. */
fun ViewGroup.getChildViews(): List<View> {
  return (0 until childCount).map { index -> getChildAt(index) }
}

/** Inflates the layout [id] with [parent] for its layout parameters, without attaching it. */
fun ViewGroup.inflate(@LayoutRes id: Int, parent: ViewGroup = this): View {
  // Passing false means parent only supplies layout params; the caller must add the view itself.
  return LayoutInflater.from(context).inflate(id, parent, false)
}

/** Makes the [ViewGroup] children with the provided [ids] visible and hides the rest. */
fun ViewGroup.setVisibleByIds(vararg ids: Int) {
  for (view in getChildViews()) {
    // Unlisted children, including ones with no id, are set to GONE.
    view.setVisibleIf(ids.contains(view.id))
  }
}
