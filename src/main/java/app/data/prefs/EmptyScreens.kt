/*
 * Builds placeholder content from the shared empty_item layout, either as an error view placed
 * straight into a ViewGroup or as a one-row list on a RecyclerListView for empty, credit and error
 * states. Each helper fills the same image, title, message and action views and wraps the click
 * callback in CallbackClickListener. For list rows, the row height depends on whether the list
 * scrolls and on the screen orientation.
 */
package app.data.prefs

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.http.errorMessage
import app.http.errorTitle
import app.http.logError
import app.http.showAs
import app.ui2.CallbackClickListener
import app.ui2.contextOf
import app.ui2.getString
import app.ui2.hide
import app.ui2.setVisible
import common.RecyclerListView
import app.api.ApiError
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R

/**
 * Clears the group first, so repeated calls leave a single error view; also returns the group
 * itself.
 */
internal fun ViewGroup.addErrorView(error: ApiError?, action: () -> Unit) = also {
    it.removeAllViews()
    val view = View.inflate(it.context, R.layout.empty_item, null)
    view.findViewById<ImageView>(ViewIds.empty_screen_image).setImageResource(R.drawable.img_something_wrong)

    // With a null error nothing is logged, and both the title and the message end up null;
    // otherwise logError runs before the title is read from its result.
    view.findViewById<TextView>(ViewIds.empty_screen_title).text = error?.run { logError(this) }?.run { errorTitle(view.context) }
    view.findViewById<TextView>(ViewIds.empty_screen_message).text = error?.run { errorMessage(view.context) }

    view.findViewById<TextView>(ViewIds.empty_screen_action).text = view.getString(R.string.try_again)
    view.findViewById<TextView>(ViewIds.empty_screen_action).setOnClickListener(CallbackClickListener(action))
    it.addView(view)
}

/**
 * Replaces the list contents with one row; the title, message and action views are shown only when
 * their text is non-blank, so a title of "  " hides the title view.
 */
internal fun RecyclerListView.showEmptyState(
        @DrawableRes drawable: Int,
        title: String? = null,
        message: String? = null,
        isScrollable: Boolean = false,
        action: String? = null,
        actionOnClick: () -> Unit = {}) {
    setItems(listOf(R.layout.empty_item.showAs {
        findViewById<ImageView>(ViewIds.empty_screen_image).setImageResource(drawable)
        findViewById<TextView>(ViewIds.empty_screen_title).apply {
            text = title
            setVisible(!title.isNullOrBlank())
        }
        findViewById<TextView>(ViewIds.empty_screen_message).apply {
            text = message
            setVisible(!message.isNullOrBlank())
        }
        findViewById<TextView>(ViewIds.empty_screen_action).apply {
            text = action
            setVisible(!action.isNullOrBlank())
        }
        findViewById<TextView>(ViewIds.empty_screen_action).setOnClickListener(CallbackClickListener(actionOnClick))
        // The credit box is always hidden here, unlike in showCreditState.
        findViewById<LinearLayout>(ViewIds.empty_screen_credit).hide()
        // The height wraps content only when the list is scrollable and the screen is in portrait;
        // a scrollable list in landscape, or any non-scrollable call, fills the parent.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT,
                if (isScrollable && contextOf().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) WRAP_CONTENT else MATCH_PARENT)
    }))
}

/**
 * Builds the same row as showEmptyState, plus a credit box that appears only when credit is
 * non-null.
 */
internal fun RecyclerListView.showCreditState(
        @DrawableRes drawable: Int,
        title: String? = null,
        message: String? = null,
        isScrollable: Boolean = false,
        action: String? = null,
        credit: Long? = null,
        actionOnClick: () -> Unit = {}) {
    setItems(listOf(R.layout.empty_item.showAs {
        findViewById<ImageView>(ViewIds.empty_screen_image).setImageResource(drawable)
        findViewById<TextView>(ViewIds.empty_screen_title).apply {
            text = title
            setVisible(!title.isNullOrBlank())
        }
        findViewById<TextView>(ViewIds.empty_screen_message).apply {
            text = message
            setVisible(!message.isNullOrBlank())
        }
        findViewById<TextView>(ViewIds.empty_screen_action).apply {
            text = action
            setVisible(!action.isNullOrBlank())
        }
        findViewById<TextView>(ViewIds.empty_screen_action).setOnClickListener(CallbackClickListener(actionOnClick))
        findViewById<LinearLayout>(ViewIds.empty_screen_credit).setVisible(credit!=null)
        // Credit is divided by 100.0 and printed as a Double, so 1250 shows as "12.5" and 1200 as
        // "12.0" before the suffix; a null credit prints 0.0 in the hidden box.
        findViewById<TextView>(ViewIds.empty_screen_price).text = "${(credit ?: 0L) / 100.0} \u20ac"
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT,
                if (isScrollable && contextOf().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) WRAP_CONTENT else MATCH_PARENT)
    }))
}

/**
 * Unlike the empty states, the action button is always visible and shows the try-again text, and
 * the credit box is not touched.
 */
internal fun RecyclerListView.showErrorState(error: ApiError, isScrollable: Boolean = false, actionOnClick: () -> Unit) {
    setItems(listOf(R.layout.empty_item.showAs {

        findViewById<ImageView>(ViewIds.empty_screen_image).setImageResource(R.drawable.img_something_wrong)
        // Logging happens here, inside the row setup, before the title is derived.
        findViewById<TextView>(ViewIds.empty_screen_title).text = logError(error).errorTitle(context)
        findViewById<TextView>(ViewIds.empty_screen_message).text = error.errorMessage(context)
        findViewById<TextView>(ViewIds.empty_screen_action).text = getString(R.string.try_again)
        findViewById<TextView>(ViewIds.empty_screen_action).setVisible(true)
        findViewById<TextView>(ViewIds.empty_screen_action).setOnClickListener(CallbackClickListener(actionOnClick))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT,
                if (isScrollable && contextOf().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) WRAP_CONTENT else MATCH_PARENT)

    }))
}
