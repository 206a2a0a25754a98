/*
 * Opens the Welcome screen as a fresh task, which clears the back stack, and can carry a logout
 * message that the screen shows as a dialog. bindWelcome watches the shared auth state: success
 * clears notifications and opens the main screen, failure shows a snackbar, and a progress view
 * follows the same state. A registration bottom sheet starts hidden. The register card expands it,
 * a dim background shows while it is open and hides it on tap, and its two options hide it and
 * open registration. The header image is made taller once its size is known, and the remaining
 * cards start guest mode or login.
 */
package app.onboarding

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.data.prefs.openLoginActivity
import app.data.prefs.openMainActivity
import app.http.Result2
import app.http.describeParsingError
import app.http.logError
import app.http.observeWhileAttached
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.launch.StartMode
import app.owner.appOwner
import app.owner.startApp
import app.registration.RegistrationMode
import app.registration.openRegistration
import app.ui2.activity
import app.ui2.bindVisibility
import app.ui2.createAlertDialog
import app.ui2.dpToPx
import app.ui2.getDimensionPx
import app.ui2.getDisplayHeight
import app.ui2.getNotificationManager
import app.ui2.setVisible
import app.ui2.showSnackbar
import app.ui2.string
import app.ui2.stringExtra
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.math.max
import sk.zse.drive.R
import ui.intro.WelcomeActivity

fun Context.startWelcome(logoutText: String? = null) {

    startActivity(Intent(this, WelcomeActivity::class.java).apply {
        // CLEAR_TASK together with NEW_TASK removes the previous activities, so going back cannot
        // return to them.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        if (logoutText != null) {
            // The key must match the one read by stringExtra in bindWelcome.
            putExtra("LOGOUT_TEXT", logoutText)
        }
    })

}

fun View.startWelcomeFromView() {
    this.context.startActivity(Intent(this.context, WelcomeActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    })
}

fun View.bindWelcome() {

    whenAttached {

        // The logout message exists only when startWelcome was called with text; the view-based
        // launcher never adds it.
        stringExtra("LOGOUT_TEXT")?.let {
            createAlertDialog(
                context,
                message = it,
                positiveButton = string(R.string.ok)
            )
        }

        // The sheet must be hideable for STATE_HIDDEN to be accepted, and it stays hidden until
        // the register card expands it.
        val behavior = BottomSheetBehavior.from(findViewById<LinearLayout>(ViewIds.bottom_sheet)).apply {
            isHideable = true
            state = BottomSheetBehavior.STATE_HIDDEN
        }

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The background shows while the sheet is expanded, dragged or settling, and
                // disappears once it is hidden or collapsed.
                findViewById<View>(ViewIds.terms_background).setVisible(newState == BottomSheetBehavior.STATE_EXPANDED ||
                        newState == BottomSheetBehavior.STATE_DRAGGING ||
                        newState == BottomSheetBehavior.STATE_SETTLING)
            }

        })

        observeWhileAttached(appOwner.authState) {
            when (it) {
                is Result2.Success -> {
                    // Notifications are cleared before the main screen opens. Failures are logged
                    // and described, with error_authorization as the fallback text, and any other
                    // auth state is ignored.
                    activity.getNotificationManager().cancelAll()
                    openMainActivity()
                }
                is Result2.Failure -> {
                    findViewById<CoordinatorLayout>(ViewIds.welcome_coordinator).showSnackbar(it.error.logError().describeParsingError(this@bindWelcome.context, string(R.string.error_authorization)))
                }
                else -> {}
            }
        }

        bindVisibility(findViewById<View>(ViewIds.welcome_progress), listOf(appOwner.authState))

        // Grow the image area to the display height minus the status bar and 240dp, never shrinking it
        findViewById<FrameLayout>(ViewIds.welcome_image_layout).let { frame ->


            if (frame.width == 0 || frame.height == 0) {
                // While the frame has no size yet, the resize waits for the first pre-draw pass.
                val listener = object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {

                        // Either dimension being non-zero is enough to resize. If both are still
                        // zero, the resize is skipped, and the listener is removed anyway, so it
                        // runs at most once.
                        if (frame.width != 0 || frame.height != 0) {

                            val originalHeight = frame.height

                            frame.layoutParams = frame.layoutParams.apply {
                                // For example, with a 2000px display, a 72px status bar and 240dp
                                // equal to 720px, the target is 1208px. A frame that is 900px tall
                                // grows to 1208px, while one that is 1300px tall stays at 1300px.
                                height = max(this@bindWelcome.activity.getDisplayHeight() - (this@bindWelcome.context.getDimensionPx(R.dimen.statusBarHeight).toInt() + this@bindWelcome.dpToPx(240)), originalHeight)
                            }

                        }

                        if (frame.viewTreeObserver.isAlive) {
                            frame.viewTreeObserver.removeOnPreDrawListener(this)
                        }

                        // Returning true lets this frame draw, and the new layout params trigger
                        // another layout pass.
                        return true

                    }

                }
                frame.viewTreeObserver.addOnPreDrawListener(listener)
            } else {

                // The frame already has a size, so the same formula is applied immediately.
                val originalHeight = frame.height

                frame.layoutParams = frame.layoutParams.apply {
                    height = max(this@bindWelcome.activity.getDisplayHeight() - (this@bindWelcome.context.getDimensionPx(R.dimen.statusBarHeight).toInt() + this@bindWelcome.dpToPx(240)), originalHeight)
                }

            }

        }

        findViewById<View>(ViewIds.terms_background).setOnClickListener {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        findViewById<TextView>(ViewIds.terms_individual).setOnClickListener {
            // The sheet starts hiding at once, and registration opens 300ms later.
            postDelayed({
                openRegistration(type = RegistrationMode.Individual)
            }, 300)
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        findViewById<TextView>(ViewIds.terms_company).setOnClickListener {
            postDelayed({
                openRegistration(type = RegistrationMode.Company)
            }, 300)
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        findViewById<CardView>(ViewIds.welcome_skip_login).setOnClickListener {
            // Starts the app as a guest, without logging in.
            startApp(StartMode.Guest)
        }

        findViewById<CardView>(ViewIds.welcome_register).setOnClickListener {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        findViewById<CardView>(ViewIds.welcome_login).setOnClickListener {
            openLoginActivity()
        }


    }

}
