package app.http

import android.view.View

/**
 * A list row of this layout whose show block runs on the row's view.
 */
fun Int.showAs(data: Any? = null, show: View.() -> Unit) = ListItem(this, { it.show() }, data)

@JvmName("showLayoutAs")
fun showAs(layoutId: Int, data: Any? = null, show: View.() -> Unit) = layoutId.showAs(data, show)
