/*
 * Horizontal list built on StatefulRecyclerView, with a RestoreLinearLayoutManager whose
 * after-layout callback is exposed through setOnRestoreState.
 */
package common

import android.content.Context
import android.util.AttributeSet

class HorizontalListView(context: Context, attrs: AttributeSet) : StatefulRecyclerView(context, attrs) {

    private val layoutManager = RestoreLinearLayoutManager(context, HORIZONTAL, false).apply {
        // This call resolves to the view's own RecyclerView method, not the layout manager's.
        setItemViewCacheSize(0)
    }

    init {
        setLayoutManager(layoutManager)
    }

    /**
     * The action runs after every layout pass, not just once.
     */
    fun setOnRestoreState(action: () -> Unit) {
        layoutManager.setOnRestoreStateListener(action)
    }
}
