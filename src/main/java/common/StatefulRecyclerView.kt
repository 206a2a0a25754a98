/*
 * RecyclerView that owns its own ListItemAdapter and holds on to restored state until items
 * arrive. onRestoreInstanceState applies the state right away and also keeps it. replaceItems then
 * updates the adapter and applies that kept state one more time. This lets a saved scroll position
 * land on data that was loaded after the restore.
 */
package common

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import app.http.ListItem
import app.http.ListItemAdapter

open class StatefulRecyclerView(context: Context, attrs: AttributeSet) :
        RecyclerView(context, attrs) {

    private var pendingState: Parcelable? = null
    /**
     * Each instance creates its own adapter; items reach it only through setItems and
     * replaceItems.
     */
    private val adapter = ListItemAdapter()

    init {
        setAdapter(adapter)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        // Kept because the first restore may run before any items exist.
        pendingState = state
    }

    // Applies the state kept from onRestoreInstanceState again, once, after the items have been replaced.
    fun restorePendingState() {
        pendingState?.let { stateToRestore ->
            super.onRestoreInstanceState(stateToRestore)
            // Cleared so that later replaceItems calls do not jump back to the old position.
            pendingState = null
        }
    }

    /**
     * Unlike replaceItems, this leaves the kept state alone.
     */
    fun setItems(items: List<ListItem>) {
        adapter.setItems(items)
    }

    fun replaceItems(items: List<ListItem>) {
        adapter.updateItems(items)
        restorePendingState()
    }
}
