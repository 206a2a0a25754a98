package ui.inbox

import android.view.View

/** Binds the inbox list screen. */
fun inbox(view: View) = view.bindInboxScreen()

/** Binds the detail screen of one inbox item. */
fun forYouView(view: View) = view.setupForYouBanner()
