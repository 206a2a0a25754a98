/*
 * Builds ListItems: a data-less placeholder, or a layout with a bind block.
 */
package app.http

import android.view.View
import sk.zse.drive.R

fun empty() = ListItem(R.layout.no_layout, {}, null)

fun of(layoutId: Int, data: Any? = null, show: View.() -> Unit) = ListItem(layoutId, show, data)
