/*
 * Builds and binds the profile screen for logged-in and anonymous sessions, along with the rows
 * and dialogs it opens. bindProfileScreen is the entry point. Once the view is attached, it reads
 * the stored PIN and sets up the toolbar menu and a hidden bottom sheet. Then, depending on the
 * session state, it dispatches a profile request and binds the matching result streams. Each
 * successful logged-in profile is drawn by showProfile, which builds one row per car with
 * createCarView; anonymous sessions use showUnloggedProfile instead. User actions go out as
 * dispatched events, and their results come back through the bound states as snackbars, a logout
 * or a redraw.
 */
package premium

import app.action.UserAction
import app.action.CarAction
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.addcar.openCarDetail
import app.addcar.startAddCar
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.data.prefs.openAbout
import app.data.prefs.startTerms
import app.data.prefs.logOutUser
import app.http.Async
import app.http.Result2
import app.http.describeError
import app.http.describeParsingError
import app.http.fromHtmlCompat
import app.http.hasHttpCode
import app.http.logError
import app.http.rightOrNull
import app.http.subscribeOnce
import app.http.whenAttached
import app.devices.openDevicesScreen
import app.ui2.activityOf
import extensions.bindLoading
import app.ui2.createAlertDialog
import app.ui2.getString
import extensions.gone
import app.ui2.invisible
import app.ui2.loadImage
import app.ui2.openUrl
import app.ui2.setResourceImage
import app.ui2.setVisible
import extensions.setVisibleOrGone
import app.ui2.getSecondaryPreferences
import app.ui2.showSnackbar
import app.ui2.showUnloggedDialog
import extensions.showViewToast
import app.ui2.textOf
import java.util.Locale
import java.net.HttpURLConnection
import app.charging.Car
import app.charging.Card
import app.charging.ProgramType
import app.charging.SessionState
import app.charging.User
import app.charging.getUserPassword
import app.charging.programLabel
import app.onboarding.startWelcomeFromView
import app.ui.automaticpayments.openNewRfidActivity
import app.ui.automaticpayments.openRememberedCardFromView
import app.ui.automaticpayments.startAutomaticPayments
import app.registration.openEditRegistration
import sk.zse.drive.R
import app.appOf
import store.appOfActivity
import store.dispatchContextEvent
import app.base.dispatchEvent
import ui.authorization.CancelAuthorization
import ui.authorization.ChangePin
import ui.authorization.NewPin
import ui.authorization.PinType
import ui.authorization.startSetPasswordActivity
import ui.station.openHelp
import app.charging.isOwnWallbox

/**
 * Opens the wallbox onboarding page for the current user, or shows the not-logged-in dialog for
 * any other session state.
 */
fun View.bindOnboarding() {
    appOf().sessionState().subscribeOnce { s ->
        when (s) {
            is SessionState.Logged -> {
                // Picks the Slovak page when the device language equals the language of
                // Locale("sk"), and the English page for every other language.
                val urlSuffix = when (Locale.getDefault().language) {
                    Locale("sk").language -> getString(R.string.wallbox_onboarding_sk)
                    else -> getString(R.string.wallbox_onboarding_en)
                }
                // The user id is appended as a query parameter, so a user with id 42 gets the
                // chosen string followed by "?id=42".
                context.openUrl("$urlSuffix?id=${s.user.id}")
            }
            else -> context.showUnloggedDialog()
        }
    }
}

/**
 * Builds one detached car row for the profile's car list: manufacturer, model name, photo and
 * click handlers.
 */
fun View.createCarView(car: Car): View {
    // Inflated with a null parent, so the caller must add the returned view to a container;
    // showProfile adds it to profile_cars.
    val w = View.inflate(context, R.layout.profile_car, null)
    w.findViewById<TextView>(R.id.profile_car_manufacturer).text = car.manufacturer.name
    w.findViewById<TextView>(R.id.profile_car_model).text = car.name
    // A car with a photo loads it at 36 by 36; a car without one gets the empty-state drawable.
    car.photo
        ?.let { w.findViewById<SimpleDraweeView>(R.id.profile_car_image).loadImage(it, 36, 36) }
        ?: w.findViewById<SimpleDraweeView>(R.id.profile_car_image).setResourceImage(R.drawable.img_car_empty_state)
    // The overflow button is hidden here, but it still gets a click listener below.
    w.findViewById<FrameLayout>(R.id.profile_car_more).gone()
    w.findViewById<FrameLayout>(R.id.profile_car_more).setOnClickListener {
        PopupMenu(it.context, it).let { popup ->
            popup.menuInflater.inflate(R.menu.car_menu, popup.menu)
            // Only car_delete opens a confirmation. The listener returns true for every item, so
            // every selection counts as handled.
            popup.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.car_delete) {
                    // Confirming dispatches RemoveCar with the car id. A failure comes back
                    // through removeCarState, which bindProfileScreen turns into a snackbar.
                    w.context.createAlertDialog(
                        title = w.getString(R.string.profile_remove_title),
                        message = w.resources.getString(
                            R.string.profile_remove_message,
                            car.displayName
                        ),
                        positiveText = w.getString(R.string.delete),
                        negativeText = w.getString(R.string.cancel),
                        onPositive = {
                            w.dispatchEvent(CarAction.RemoveCar(car.id))
                        }
                    )
                }
                true
            }
            popup.show()
        }
    }
    // Tapping anywhere else on the row opens the detail screen for this car.
    w.setOnClickListener {
        w.openCarDetail(car)
    }
    return w
}

/**
 * Entry point for the profile screen. All setup waits until the view is attached, because it needs
 * the app state and the activity reached through the view.
 */
fun View.bindProfileScreen() {
    val v = this
    v.whenAttached {
        // The PIN is read once, at attach time, and passed to every showProfile call. The PIN
        // options therefore reflect the value stored when the screen attached.
        val savedPin = getUserPassword(v.getSecondaryPreferences())

        v.findViewById<Toolbar>(R.id.profile_toolbar).setTitle(v.getString(R.string.profile_title))
        v.findViewById<LinearLayout>(R.id.profile_contact).setOnClickListener { v.openHelp() }
        v.findViewById<LinearLayout>(R.id.profile_about).setOnClickListener { v.openAbout() }
        // Opens a download-links page chosen by device language, like bindOnboarding: Slovak for
        // "sk", English otherwise.
        v.findViewById<LinearLayout>(R.id.profile_important_links).setOnClickListener {
            v.context.openUrl(
                when (Locale.getDefault().language) {
                    Locale("sk").language -> v.getString(R.string.downloads_link_sk)
                    else -> v.getString(R.string.downloads_link_en)
                }
            )
        }
        v.appOf().sessionState().subscribeOnce { session ->
            v.findViewById<Toolbar>(R.id.profile_toolbar).let {
                // The menu is cleared before it is inflated, so a second run of this block does
                // not add the profile items twice.
                it.menu.clear()
                it.inflateMenu(R.menu.profile_menu)
                it.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.profile_login -> v.startWelcomeFromView()
                        R.id.profile_edit -> {
                            // Edit reads the session again when tapped and opens registration
                            // editing only if the user is logged in at that moment.
                            v.appOf().sessionState().subscribeOnce { s ->
                                if (s is SessionState.Logged) {
                                    v.openEditRegistration(s.user)
                                }
                            }
                        }
                        R.id.profile_change_pass -> {
                            v.openChangePasswordFromView()
                        }
                        R.id.profile_logout -> v.dispatchEvent(UserAction.Logout)
                    }
                    true
                }
            }
            // Login is shown only when the user is not logged in; logout, edit and change password
            // only when logged in. Any other session state makes both checks false and hides all
            // four.
            v.findViewById<Toolbar>(R.id.profile_toolbar).menu.findItem(R.id.profile_login)?.isVisible =
                session is SessionState.NotLogged
            v.findViewById<Toolbar>(R.id.profile_toolbar).menu.findItem(R.id.profile_logout)?.isVisible =
                session is SessionState.Logged
            v.findViewById<Toolbar>(R.id.profile_toolbar).menu.findItem(R.id.profile_edit)?.isVisible =
                session is SessionState.Logged
            v.findViewById<Toolbar>(R.id.profile_toolbar).menu.findItem(R.id.profile_change_pass)?.isVisible =
                session is SessionState.Logged

            // The PIN bottom sheet starts hidden and may be hidden again by dragging or by a tap
            // on profile_background.
            val sheetBehavior =
                BottomSheetBehavior.from(v.findViewById<LinearLayout>(R.id.bottom_sheet))
                    .apply {
                        isHideable = true
                        state = BottomSheetBehavior.STATE_HIDDEN
                    }
            sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

                // profile_background acts as a backdrop. It is visible while the sheet is
                // dragging, settling or expanded, and hidden in every other state. In showProfile,
                // a tap on it collapses the sheet.
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    v.findViewById<View>(R.id.profile_background).setVisible(
                        newState == BottomSheetBehavior.STATE_DRAGGING
                                || newState == BottomSheetBehavior.STATE_SETTLING
                                || newState == BottomSheetBehavior.STATE_EXPANDED
                    )
                }
            })
            when (session) {
                is SessionState.Logged -> {
                    // The profile request is dispatched before the profile state is bound, and the
                    // binding reports the result, including a Pending state that drives the
                    // spinner.
                    v.dispatchEvent(UserAction.GetProfile)
                    bind(v.appOf().profileState()) { state ->
                        when (state) {
                            is Result2.Success -> {
                                // A success carries data that is asserted non-null. The profile is
                                // redrawn for each success, even one whose background update
                                // failed.
                                v.showProfile(savedPin, state.value.data!!, sheetBehavior)
                                // A failed background update keeps the last good profile on screen
                                // and only adds a snackbar.
                                state.value.update
                                    .let { it as? Async.Fail }
                                    ?.let {
                                        v.findViewById<CoordinatorLayout>(R.id.profile_coordinator).showSnackbar(
                                            it.error.logError()
                                                .describeParsingError(
                                                    v.context,
                                                    v.getString(R.string.error_user_profile)
                                                )
                                        )
                                    }
                            }
                            is Result2.Failure -> {
                                // A 401 failure shows no snackbar; every other failure shows one
                                // with a profile-specific fallback message.
                                if (!state.error.hasHttpCode(HttpURLConnection.HTTP_UNAUTHORIZED)) {
                                    v.findViewById<CoordinatorLayout>(R.id.profile_coordinator).showSnackbar(
                                        state.error.logError()
                                            .describeParsingError(
                                                v.context,
                                                v.getString(R.string.error_user_profile)
                                            )
                                    )
                                }
                            }
                            else -> {}
                        }
                        // The refresh spinner runs only while the success value's refresh is
                        // Loading. A failure gives null from rightOrNull, which compares unequal,
                        // so the spinner stops.
                        v.findViewById<SwipeRefreshLayout>(R.id.profile_swipe_refresh).isRefreshing =
                            state.rightOrNull()?.refresh == Async.Loading
                    }
                    bind(v.appOf().removeCarState()) { state ->
                        when (state) {
                            is Result2.Failure -> v.findViewById<CoordinatorLayout>(R.id.profile_coordinator).showSnackbar(
                                state.error.logError()
                                    .describeParsingError(
                                        v.context,
                                        v.getString(R.string.error_remove_car)
                                    )
                            )
                            else -> {}
                        }
                    }
                    // A successful logout clears the local user through logOutUser; a failed one
                    // only shows a snackbar.
                    bind(v.appOf().logoutState()) { state ->
                        when (state) {
                            is Result2.Success -> v.context.logOutUser()
                            is Result2.Failure -> v.findViewById<CoordinatorLayout>(R.id.profile_coordinator).showSnackbar(
                                state.error.logError()
                                    .describeParsingError(
                                        v.context,
                                        v.getString(R.string.error_logout)
                                    )
                            )
                            else -> {}
                        }
                    }
                    // Card-unregistration errors use describeError without a custom fallback
                    // message, unlike the other error snackbars here.
                    bind(v.appOf().unregisterCardState()) { state ->
                        when (state) {
                            is Result2.Failure -> v.findViewById<CoordinatorLayout>(R.id.profile_coordinator).showSnackbar(
                                state.error.logError()
                                    .describeError(v.context)
                            )
                            else -> {}
                        }
                    }
                }
                is SessionState.NotLogged -> {
                    // Cards already held by the session are drawn right away. The dispatched
                    // request then refreshes them through unloggedProfileState.
                    v.showUnloggedProfile(session.cards)
                    v.dispatchEvent(UserAction.GetUnLoggedProfile)
                    bind(v.appOf().unregisterCardState()) { state ->
                        when (state) {
                            is Result2.Failure -> v.findViewById<CoordinatorLayout>(R.id.profile_coordinator).showSnackbar(
                                state.error.logError()
                                    .describeError(v.context)
                            )
                            else -> {}
                        }
                    }
                    bind(v.appOf().unloggedProfileState()) { state ->
                        when (state) {
                            is Result2.Success -> v.showUnloggedProfile(state.value.data!!.cards)
                            is Result2.Failure -> v.findViewById<CoordinatorLayout>(R.id.profile_coordinator).showSnackbar(
                                state.error.logError()
                                    .describeParsingError(
                                        v.context,
                                        v.getString(R.string.error_user_profile)
                                    )
                            )
                            else -> {}
                        }
                        v.findViewById<SwipeRefreshLayout>(R.id.profile_swipe_refresh).isRefreshing =
                            state.rightOrNull()?.refresh == Async.Loading
                    }
                }
                else -> {}
            }
            // The progress view watches all five states whichever branch ran, including states
            // that branch never dispatches for.
            bindLoading(
                v.findViewById<View>(R.id.profile_progress),
                listOf(
                    v.appOf().logoutState(),
                    v.appOf().removeCarState(),
                    v.appOf().profileState(),
                    v.appOf().unloggedProfileState(),
                    v.appOf().unregisterCardState()
                )
            )
        }
    }
}

/**
 * Shows the account-deletion dialog. It checks that a password was entered, sends the request and
 * reacts to each deletion state.
 */
fun showDeleteAccountDialog(activity: Activity) {
    // The dialog is created before its layout so that the layout can be inflated with the dialog's
    // own context.
    val dialog = AlertDialog.Builder(activity).create()
    val w = View.inflate(dialog.context, R.layout.delete_account_dialog, null).also { view ->
        view.findViewById<CardView>(R.id.delete_account_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<CardView>(R.id.delete_account_ok).setOnClickListener {
            // An empty password only shows a toast and sends nothing. Otherwise, the typed text is
            // sent with DisableAccount.
            if (view.findViewById<AppCompatEditText>(R.id.password_edittext).textOf().isEmpty()) {
                view.showViewToast(view.getString(R.string.account_delete_password_required))
            } else {
                view.context.dispatchContextEvent(
                    UserAction.DisableAccount(view.findViewById<AppCompatEditText>(R.id.password_edittext).textOf())
                )
            }
        }
        // The deletion state is bound only after the dialog view is attached, which happens after
        // dialog.show() below.
        view.whenAttached {
            bind(activity.appOfActivity().deleteAccountState()) { accountState ->
                val dialogSpinner = view.findViewById<ProgressBar>(R.id.delete_progress)
                // While the request is Pending, the spinner replaces the dialog's text view; in
                // every other state the text is shown and the spinner hidden.
                dialogSpinner.setVisible(accountState is Result2.Pending)
                val cancelText = view.findViewById<TextView>(R.id.delete_text)
                cancelText.setVisible(accountState !is Result2.Pending)
                if (accountState is Result2.Failure) {
                    view.showViewToast(
                        if (accountState.error.hasHttpCode(HttpURLConnection.HTTP_UNAUTHORIZED)) {
                            view.getString(R.string.account_delete_wrong_pswd)
                        } else {
                            accountState.error.describeError(activity)
                        }
                    )
                    // ResetDisableAccount is dispatched after the error toast, which resets the
                    // deletion state so a new attempt can be made.
                    view.context.dispatchContextEvent(UserAction.ResetDisableAccount)
                } else if (accountState is Result2.Success) {
                    // A successful deletion logs the user out through the activity.
                    activity.logOutUser()
                }
            }
        }

    }
    dialog.setView(w)
    dialog.show()
}

/**
 * Draws one logged-in profile onto the screen and wires its actions. bindProfileScreen calls it
 * again for each successful profile, so each step sets state outright instead of adding to it.
 */
fun View.showProfile(
    savedPin: List<Int>?,
    profile: User,
    bottomSheet: BottomSheetBehavior<LinearLayout>
) {
    findViewById<SwipeRefreshLayout>(R.id.profile_swipe_refresh).setOnRefreshListener { refreshProfile() }
    findViewById<Toolbar>(R.id.profile_toolbar).let {
        // A null firstName gives a null title, and the organisation is used. Otherwise, first and
        // last name are joined with a space: "Jan" and "Novak" give "Jan Novak". A blank join
        // falls back to the generic profile title, so the organisation is never used in that case.
        it.title = when (profile.firstName) {
            null -> null
            else -> listOf(profile.firstName, profile.lastName).joinToString(" ")
                .takeIf(String::isNotBlank)
                ?: getString(R.string.profile_title)
        } ?: profile.organisation
    }

    // These sections are hidden for logged-in users, though some of them still get click listeners
    // further down.
    findViewById<LinearLayout>(R.id.profile_info).gone()
    findViewById<LinearLayout>(R.id.profile_device).gone()

    // The payments section appears only when the profile has invoice access.
    findViewById<LinearLayout>(R.id.profile_payments).setVisible(profile.hasInvoiceAccess)
    findViewById<LinearLayout>(R.id.profile_payment_remember_card).setOnClickListener { openRememberedCardFromView(null) }
    findViewById<LinearLayout>(R.id.profile_payment_automatic_payment).setOnClickListener { startAutomaticPayments() }
    // The pending-program text is hidden here first; its final visibility is set below from
    // pendingProgram.
    findViewById<TextView>(R.id.profile_premium_pending).gone()
    findViewById<LinearLayout>(R.id.profile_new_rfid_button).gone()
    findViewById<View>(R.id.profile_new_rfid_divider).gone()
    findViewById<LinearLayout>(R.id.profile_new_rfid_button).setOnClickListener { openNewRfidActivity(this) }
    findViewById<View>(R.id.profile_device_divider).gone()

    // The wallbox entry and its divider appear when the user owns a wallbox or is waiting for one;
    // otherwise both take no space.
    findViewById<View>(R.id.profile_new_wallbox_divider).setVisibleOrGone(
        profile.isOwnWallbox || profile.isWaitingForWallbox
    )
    findViewById<LinearLayout>(R.id.profile_new_wallbox_button).setVisibleOrGone(
        profile.isOwnWallbox || profile.isWaitingForWallbox
    )
    findViewById<LinearLayout>(R.id.profile_new_wallbox_button).setOnClickListener { bindOnboarding() }
    findViewById<LinearLayout>(R.id.profile_delete_account).setOnClickListener { showDeleteAccountDialog(activityOf()) }
    // Old car rows are removed before the new ones are added, so repeated profile emissions do not
    // duplicate cars.
    findViewById<LinearLayout>(R.id.profile_cars).removeAllViews()
    profile.cars.forEach { car -> findViewById<LinearLayout>(R.id.profile_cars).addView(createCarView(car)) }
    findViewById<TextView>(R.id.profile_add_car).setOnClickListener { startAddCar() }
    findViewById<LinearLayout>(R.id.profile_premium).gone()
    findViewById<LinearLayout>(R.id.profile_premium_button).setOnClickListener {
        // Users on the OTHER program or any ReservationKind program get no premium screen; all
        // other programs open it with this profile.
        when (profile.program) {
            is ProgramType.OTHER, is ProgramType.ReservationKind -> {}
            else -> openPremiumActivity(ScreenFactory.Premium(profile))
        }
    }
    findViewById<TextView>(R.id.profile_premium_text).text = fromHtmlCompat(
        getString(
            R.string.became_premium_actual_program,
            profile.program.programLabel(context, profile.prepaid ?: false)
        )
    )
    findViewById<TextView>(R.id.profile_premium_pending).text = fromHtmlCompat(
        getString(
            R.string.became_premium_pending_program,
            profile.pendingProgram?.programLabel(context).orEmpty()
        )
    )
    findViewById<TextView>(R.id.profile_premium_pending).setVisible(profile.pendingProgram != null)
    findViewById<LinearLayout>(R.id.profile_user_info).gone()
    findViewById<LinearLayout>(R.id.profile_basic_info).setOnClickListener { openBasicInfo(profile) }
    findViewById<LinearLayout>(R.id.profile_auth).gone()
    findViewById<View>(R.id.profile_auth_divider).gone()
    findViewById<LinearLayout>(R.id.profile_device).setOnClickListener { openDevicesScreen(this) }
    // The terms screen opens if either terms or privacy is unanswered. Both approvals are passed
    // along. This check runs on every successful profile emission.
    if (!profile.terms.seen || !profile.privacy.seen) {
        startTerms(true, true, profile.privacy.approved, profile.terms.approved)
    }
    // A null savedPin means no PIN is set. Only "new" is offered then; "change" and
    // "remove" appear only when one exists.
    findViewById<TextView>(R.id.authentification_new).setVisible(savedPin == null)
    findViewById<TextView>(R.id.authentification_change).setVisible(savedPin != null)
    findViewById<TextView>(R.id.authentification_remove).setVisible(savedPin != null)
    // Tapping the backdrop collapses the PIN sheet; tapping the auth row opens it fully.
    findViewById<View>(R.id.profile_background).setOnClickListener {
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
    }
    findViewById<LinearLayout>(R.id.profile_auth).setOnClickListener {
        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
    }
    // Each PIN option hides the sheet first, then starts its flow with an empty digit list: new
    // PIN, change starting from the old PIN, or removal.
    findViewById<TextView>(R.id.authentification_new).setOnClickListener {
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        startSetPasswordActivity(
            this,
            PinType.New(
                NewPin.First(emptyList())
            )
        )
    }
    findViewById<TextView>(R.id.authentification_change).setOnClickListener {
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        startSetPasswordActivity(
            this,
            PinType.Change(
                ChangePin.OldPass(emptyList())
            )
        )
    }
    findViewById<TextView>(R.id.authentification_remove).setOnClickListener {
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        startSetPasswordActivity(
            this,
            PinType.Cancel(
                CancelAuthorization.Pin(
                    emptyList()
                )
            )
        )
    }

}

/**
 * Pull-to-refresh for logged-in users. The new profile arrives through the profileState binding,
 * not as a return value.
 */
private fun View.refreshProfile() {
    dispatchEvent(UserAction.RefreshProfile)
}

/**
 * Resets the screen to its anonymous layout. Logged-in sections are made invisible rather than
 * gone, so they keep their space in the layout.
 */
fun View.showUnloggedProfile(cards: List<Card>) {
    findViewById<Toolbar>(R.id.profile_toolbar).title = getString(R.string.profile_title)
    findViewById<SwipeRefreshLayout>(R.id.profile_swipe_refresh).setOnRefreshListener { refreshUnloggedProfile() }
    findViewById<LinearLayout>(R.id.profile_premium).gone()

    findViewById<LinearLayout>(R.id.profile_new_rfid_button).invisible()
    findViewById<View>(R.id.profile_new_rfid_divider).invisible()
    findViewById<TextView>(R.id.profile_premium_pending).invisible()
    findViewById<LinearLayout>(R.id.profile_new_wallbox_button).invisible()
    findViewById<View>(R.id.profile_new_wallbox_divider).invisible()
    findViewById<LinearLayout>(R.id.profile_info).invisible()
    findViewById<LinearLayout>(R.id.profile_user_info).invisible()
    findViewById<View>(R.id.profile_device_divider).invisible()
    findViewById<LinearLayout>(R.id.profile_device).invisible()
    // Car rows from an earlier logged-in profile are removed, since anonymous users have none.
    findViewById<LinearLayout>(R.id.profile_cars).removeAllViews()
    findViewById<LinearLayout>(R.id.profile_auth).invisible()
    findViewById<View>(R.id.profile_auth_divider).invisible()
    // The premium button only shows the not-logged-in dialog here.
    findViewById<LinearLayout>(R.id.profile_premium_button).setOnClickListener {
        context.showUnloggedDialog()
    }
    findViewById<TextView>(R.id.profile_premium_text).text = getString(R.string.profile_premium_text)
}

/**
 * Pull-to-refresh for anonymous users. The result comes back through the unloggedProfileState
 * binding.
 */
private fun View.refreshUnloggedProfile() {
    dispatchEvent(UserAction.RefreshUnLoggedProfile)
}
