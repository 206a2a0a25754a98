/*
 * Plain RecyclerView holder that only wraps an item view.
 */
package app.http

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
