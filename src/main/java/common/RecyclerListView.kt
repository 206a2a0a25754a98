/*
 * Vertical list built on StatefulRecyclerView with a plain LinearLayoutManager, so it has no
 * after-layout callback.
 */
package common

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager

class RecyclerListView(context: Context, attrs: AttributeSet) :
        StatefulRecyclerView(context, attrs) {

    private val layoutManager = LinearLayoutManager(context).apply {
        // The view's own RecyclerView method, called from inside the layout manager's apply block.
        setItemViewCacheSize(0)
    }

    init {
        setLayoutManager(layoutManager)
    }
}
