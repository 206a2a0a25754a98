/*
 * RecyclerView adapter over ListItems. Each item's layout id doubles as its view type, the holder
 * is inflated from that layout, and binding calls the item's show callback on the holder's view.
 * setItems replaces everything, while updateItems notifies only the changed positions when the
 * size stays the same.
 */
package app.http

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui2.inflate

class ListItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {

    private val items = arrayListOf<ListItem>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].layoutId
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        items[position].show(holder.itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // viewType is the layout id returned by getItemViewType.
        return ItemViewHolder(inflate(parent, viewType))
    }

    fun setItems(items: List<ListItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun updateItems(items: List<ListItem>) {
        if (items.size == this.items.size) {
            // Pairs are compared with ListItem equality, which looks only at data, and by layout.
            // The indices that differ are kept.
            val changes = this.items.zip(items).mapIndexed { index, pair -> if (pair.first != pair.second || pair.first.layoutId != pair.second.layoutId) index else -1 }.filter { it != -1 }
            // The items are swapped before notifying, so rebinding reads the new entries; for
            // example, old [A,B,C] and new [A,X,C] notify position 1.
            this.items.clear()
            this.items.addAll(items)
            if (changes.isNotEmpty()) {
                changes.forEach {
                    notifyItemChanged(it)
                }
            } else {
                notifyDataSetChanged()
            }
        } else {
            setItems(items)
        }
    }
}
