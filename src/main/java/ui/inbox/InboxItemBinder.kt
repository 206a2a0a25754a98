/*
 * Binds an inbox item's detail screen and animates its collapsing banner. openInboxDetail
 * serializes an InboxItem to JSON under the "INBOX_ITEM" extra. Once the view is attached,
 * setupForYouBanner reads that extra back, sets the toolbar and pads the banner texts. It then
 * hooks the app bar offset to onScrollChanged, observes forYouState and finally calls
 * bindInboxItem to fill the views. If no item can be parsed, the screen is closed instead of
 * bound.
 */
package ui.inbox

import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import app.action.UserAction
import app.appOf
import base.dispatchEvent
import app.base.gson
import app.http.Result2
import app.http.describeError
import app.http.fromHtmlCompat
import app.http.logError
import app.http.setToolbar
import app.http.whenAttached
import app.http.observeWhileAttached
import app.charging.InboxItem
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import ui.forYou.InboxDetailActivity
import app.ui2.createAlertDialog
import app.ui2.dp
import app.ui2.getString
import app.ui2.getStringExtra
import app.ui2.finishActivity
import app.ui2.loadImage
import app.ui2.screenWidth
import app.ui2.setVisible
import app.ui2.showSnackbar
import util.showView
import app.ui2.tint
import java.util.Date
import kotlin.math.abs

/**
 * Format a relative time span (e.g., "2 hours ago")
 */
fun formatRelativeTime(timestampMillis: Long): CharSequence {
    // The span is measured against the clock at call time, so the text is only as fresh as the
    // last bind. A minResolution of 0 lets spans under a minute be phrased in seconds.
    return DateUtils.getRelativeTimeSpanString(
        timestampMillis,
        Date().time,
        0L
    )
}

/**
 * Bind an InboxItem to the views of the inbox detail layout.
 */
fun View.bindInboxItem(item: InboxItem) {
    val cover = findViewById<SimpleDraweeView>(ViewIds.homeWelcomeCover)
    cover.loadImage(item.cover, null, 200)

    // The same title fills all four title views because onScrollChanged fades and swaps between
    // them as the app bar collapses.
    findViewById<TextView>(ViewIds.oneLineTitle).text = item.title.fromHtmlCompat()
    findViewById<TextView>(ViewIds.bannerTitle).text = item.title.fromHtmlCompat()
    findViewById<TextView>(ViewIds.bannerSubtitle).text = item.title.fromHtmlCompat()
    findViewById<TextView>(ViewIds.title).text = item.title.fromHtmlCompat()
    findViewById<TextView>(ViewIds.datetimeText).text = formatRelativeTime(item.datetime)
    findViewById<TextView>(ViewIds.contentText).text = item.content.fromHtmlCompat()
    // LinkMovementMethod makes links in the HTML content respond to taps; without it, URL spans
    // render but cannot be clicked.
    findViewById<TextView>(ViewIds.contentText).movementMethod = LinkMovementMethod.getInstance()

    // Optional action button
    if (item.actionTitle != null && item.action != null && item.actionMessage != null) {
        findViewById<CardView>(ViewIds.forYouAction).showView()
        findViewById<TextView>(ViewIds.forYouActionText).text = item.actionTitle.fromHtmlCompat()
        findViewById<CardView>(ViewIds.forYouAction).setOnClickListener {
            // A tap first opens a confirmation dialog. Only its positive button dispatches
            // UseAction with the item's action, and the cancel button dispatches nothing here.
            context.createAlertDialog(
                message = item.actionMessage,
                positiveButtonText = item.actionTitle,
                negativeButtonText = getString(R.string.cancel),
                okListener = { dispatchEvent(UserAction.UseAction(item.action)) }
            )
        }
    }
}

/**
 * Open InboxDetailActivity for the given item.
 */
fun View.openInboxDetail(item: InboxItem) {
    // The item travels as a JSON string under "INBOX_ITEM", the key that setupForYouBanner parses
    // back with gson.
    val intent = Intent(context, InboxDetailActivity::class.java)
    intent.putExtra("INBOX_ITEM", gson.toJson(item))
    context.startActivity(intent)
}

/**
 * Sets up the inbox detail screen from the item passed as "INBOX_ITEM";
 * closes the screen when no item can be read.
 */
fun View.setupForYouBanner() {
    val view = this
    view.whenAttached {
        val toolbar = view.findViewById<Toolbar>(ViewIds.bannerToolbar)
        view.setToolbar(toolbar)

        // A missing extra or malformed JSON both end up as null, which closes the screen below.
        val item = try {
            gson.fromJson(view.getStringExtra("INBOX_ITEM"), InboxItem::class.java)
        } catch (e: Throwable) {
            null
        }

        // This drawable becomes the navigation icon and is also passed to onScrollChanged, which
        // tints this same instance white or black as the bar collapses.
        val backArrow = ContextCompat.getDrawable(view.context, R.drawable.ic_arrow_back_black_24dp)
        view.findViewById<Toolbar>(ViewIds.bannerToolbar).navigationIcon = backArrow

        if (item != null) {
            // The banner texts get a top padding of half of screenWidth() minus dp(30). If
            // screenWidth() gave 1080 and dp(30) gave 90, per would be (1080 - 90) / 2 = 495.
            val per = (view.screenWidth() - view.dp(30)) / 2
            view.findViewById<TextView>(ViewIds.bannerTitle).setPadding(0, per, 0, 0)
            view.findViewById<TextView>(ViewIds.oneLineTitle).setPadding(0, per, 0, 0)
            view.findViewById<TextView>(ViewIds.bannerSubtitle).setPadding(0, per, 0, 0)

            view.findViewById<AppBarLayout>(ViewIds.appBar).addOnOffsetChangedListener(
                AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
                    onScrollChanged(view, backArrow, layout, verticalOffset)
                }
            )

            // On success the screen closes once the activation dialog is dismissed. On failure
            // the error is logged and shown in a snackbar.
            observeWhileAttached(view.appOf().forYouState()) { update ->
                when (update) {
                    is Result2.Success -> {
                        view.context.createAlertDialog(
                            message = view.getString(R.string.for_you_activation),
                            positiveButtonText = view.getString(R.string.ok),
                            onDismiss = {
                                view.finishActivity()
                            }
                        )
                    }
                    is Result2.Failure -> {
                        // orEmpty() keeps the snackbar call valid when describeError yields null,
                        // in which case an empty message is shown.
                        val message = update.error.logError().describeError(view.context).orEmpty()
                        view.findViewById<CoordinatorLayout>(ViewIds.inboxDetailCoordinator).showSnackbar(message)
                    }
                    else -> {}
                }

                // This runs for every update, so the spinner shows only while Pending and hides on
                // Success, Failure or any other state.
                view.findViewById<View>(ViewIds.forYouProgress).setVisible(update is Result2.Pending)
            }

            // Views are bound only for a parsed item, after the scroll listener and state observer
            // are registered.
            view.bindInboxItem(item)
        } else {
            view.finishActivity()
        }
    }
}

// Moves and fades the banner views with the app bar's collapse progress
private fun onScrollChanged(view: View, backArrow: Drawable?, layout: AppBarLayout, verticalOffset: Int) {
    // offsetAlpha runs from 0 with the bar fully expanded to 1 when fully collapsed; an offset of
    // -300 with totalScrollRange 600 gives 0.5.
    val offsetAlpha = abs(verticalOffset).toDouble() / layout.totalScrollRange

    // At 0.5 the banner frame slides right by half the screen width and its y becomes dp(175) *
    // 0.5 + dp(25), dropping to just dp(25) when fully collapsed.
    view.findViewById<FrameLayout>(ViewIds.bannerFrame).x = (view.screenWidth() * offsetAlpha).toFloat()
    view.findViewById<FrameLayout>(ViewIds.bannerFrame).y = (
        view.dp(175) * (1 - offsetAlpha) + view.dp(25)
    ).toFloat()

    // The full title and toolbar shadow appear only at exactly 1.0. The one-line title is visible
    // at every other offset and fades in while the cover and banner title fade out.
    view.findViewById<TextView>(ViewIds.title).setVisible(offsetAlpha == 1.0)
    view.findViewById<View>(ViewIds.inboxToolbarShadow).setVisible(offsetAlpha == 1.0)
    view.findViewById<TextView>(ViewIds.oneLineTitle).setVisible(!(offsetAlpha == 1.0))
    view.findViewById<TextView>(ViewIds.oneLineTitle).alpha = offsetAlpha.toFloat()
    view.findViewById<SimpleDraweeView>(ViewIds.homeWelcomeCover).alpha = (1 - offsetAlpha).toFloat()
    view.findViewById<TextView>(ViewIds.bannerTitle).alpha = (1 - offsetAlpha).toFloat()

    // Icons switch from white to black at 70% collapse; with a range of 600, an offset magnitude
    // below 420 keeps them white.
    if (abs(verticalOffset) < layout.totalScrollRange * 0.7) {
        view.findViewById<Toolbar>(ViewIds.bannerToolbar).overflowIcon?.tint(
            R.color.white,
            view.context
        )
        backArrow?.tint(
            R.color.white,
            view.context
        )
    } else {
        view.findViewById<Toolbar>(ViewIds.bannerToolbar).overflowIcon?.tint(
            R.color.black,
            view.context
        )
        backArrow?.tint(
            R.color.black,
            view.context
        )
    }
}
