/*
 * LinearLayoutManager that runs one replaceable callback after each child layout pass. The
 * callback starts as a no-op and is swapped through the setter, which HorizontalListView uses.
 */
package common

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RestoreLinearLayoutManager(
    context: Context,
    orientation: Int = VERTICAL,
    reverseLayout: Boolean = false,
) : LinearLayoutManager(context, orientation, reverseLayout) {

    /**
     * The empty default lets onLayoutChildren invoke it before any listener is set.
     */
    private var restoreListener: () -> Unit = { }

    fun setOnRestoreStateListener(onRestoreStateListener: () -> Unit) {
        // A later call replaces the earlier listener; only one is kept.
        restoreListener = onRestoreStateListener
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        // Runs after the super call, so children are already laid out when the callback fires.
        restoreListener.invoke()
    }
}
