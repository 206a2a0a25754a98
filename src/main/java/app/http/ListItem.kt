/*
 * A row for ListItemAdapter: a layout id, a bind callback for the view, and data; only data
 * decides equality.
 */
package app.http

import android.view.View

data class ListItem(val layoutId: Int, val show: (View) -> Unit, val data: Any?) {
    override fun equals(other: Any?): Boolean {
        if (other is ListItem) {
            return other.data == this.data
        }
        return false
    }

    override fun hashCode(): Int {
        // From data alone, as equals compares.
        return data?.hashCode() ?: 0
    }
}
