/*
 * Wires the main screen and its dialogs, and builds the intents that open the main activity.
 * Launchers put an optional scroll position in an extra, and the tab and payment result as JSON
 * keyed by class name. attachMainScreen reads these back once the view is attached and shows a
 * payment result dialog after the profile arrives. It also links the bottom bar and the pager and
 * picks the starting tab. Dialog buttons report the user's choices by dispatching events.
 */
package app.data.prefs

import android.content.Context
import android.content.Intent
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.view.NoSwipePager
import app.action.UserAction
import app.action.Action
import app.action.ChargingEvent
import app.action.InvoiceAction
import app.action.TermsEvents
import app.base.appOf
import app.appOf
import app.base.dispatchEvent
import app.base.gson
import app.charging.popAutoPayment
import app.charging.saveLastPayment
import app.http.fromHtmlCompat
import app.http.rightOrNull
import app.http.subscribeOnce
import app.http.observeWhileAttached
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.news.InvoiceId
import app.news.LastPayment
import app.news.Screen
import app.ui2.getActivity
import app.ui2.getColor
import app.ui2.getDefaultPreferences
import app.ui2.getIntExtra
import app.ui2.getPreferences
import app.ui2.getStringRes
import app.ui2.setVisible
import com.google.android.material.switchmaterial.SwitchMaterial
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import sk.zse.drive.R
import ui.BottomNavigationView
import ui.MainActivity
import java.util.Locale

/**
 * Emitting a tab index selects that bottom-bar tab while a main screen is attached; a
 * PublishSubject keeps no value, so emissions made while nothing is attached are lost.
 */
val tabSubject: PublishSubject<Int> = PublishSubject.create()
val scrollSubject: PublishSubject<Int> = PublishSubject.create()

fun View.attachMainScreen(
    locationPermissionGranted: BehaviorSubject<Boolean>,
    resumed: Observable<Unit>,
    scrollToChargers: Boolean
) =
    whenAttached {
        // Both extras are JSON written by startMainActivity with the class names as keys; a
        // missing extra or a stored "null" parses to null, so no payment dialog is shown and the
        // adapter gets no tab position.
        val parsedIsPayment: Boolean? = gson.fromJson(getActivity().intent.getStringExtra(Boolean::class.javaObjectType.name), Boolean::class.javaObjectType)
        val tabPosition: TabPosition? = gson.fromJson(getActivity().intent.getStringExtra(TabPosition::class.java.name), TabPosition::class.java)
        // The profile is awaited so the success dialog knows whether automatic payments are
        // already on; true shows the success dialog, false the failure dialog.
        appOf().profileStream().subscribeOnce { profile ->
            val isAutomaticPayments = profile.rightOrNull?.data?.automaticPayments == true
            parsedIsPayment?.let{
                if (it == true){
                    showPaymentSuccess(getPreferences().popAutoPayment(), isAutomaticPayments)
                } else {
                    showPaymentUnsuccess()
                }
            }
        }
        observeWhileAttached(tabSubject) { tab ->
            findViewById<BottomNavigationView>(ViewIds.bottom_bar).selectTab(tab)
        }

        findViewById<NoSwipePager>(ViewIds.pager).setAdapter(
            MainPagerAdapter(
                showTab = { findViewById<BottomNavigationView>(ViewIds.bottom_bar).selectTab(1) },
                locationPermissionGranted = locationPermissionGranted,
                resumed = resumed,
                tabPosition = tabPosition
            )
        )
        // Asks the pager to keep up to five pages off screen, so pages near the current one stay
        // alive when tabs switch.
        findViewById<NoSwipePager>(ViewIds.pager).setOffscreenPageLimit(5)
        observeWhileAttached(findViewById<BottomNavigationView>(ViewIds.bottom_bar).selectionStream) {
            findViewById<NoSwipePager>(ViewIds.pager).setCurrentItem(it, false)
            // Selection moves the pager without animation; tab 2 requests fresh charging status
            // and history, and tab 4 refreshes both the logged and the unlogged profile.
            if (it == 2) {
                    dispatchEvent(ChargingEvent.GetChargingStatusRequest)
                    dispatchEvent(ChargingEvent.GetChargingHistoryRequest)
            } else if (it == 4) {
                    dispatchEvent(UserAction.UpdateProfile)
                    dispatchEvent(UserAction.UpdateUnLoggedProfile)
            }
        }
        // Example: SCROLL_TO_POSITION 3 with scrollToChargers true selects tab 3; with
        // scrollToChargers false, the pager's current item is selected again. This runs after the
        // selection observer is registered, so the first selection can reach the pager and the
        // refresh dispatches.
        val scroll = getIntExtra("SCROLL_TO_POSITION", null)?.takeIf { scrollToChargers }
        val tab = scroll
            ?: findViewById<NoSwipePager>(ViewIds.pager).currentItem
        findViewById<BottomNavigationView>(ViewIds.bottom_bar).selectTab(tab)
    }

/**
 * The automatic-payment row and text appear only when the payment came from the auto-payment flow
 * and the profile has not yet enabled automatic payments; otherwise the plain success text is
 * shown.
 */
fun View.showPaymentSuccess(fromAutoPayment: Boolean, profileIsAutomaticPayments: Boolean) {
    val alertDialog = AlertDialog.Builder(context).create()
    val dialogView = View.inflate(alertDialog.context, R.layout.dialog_payment_success, null)
    dialogView.findViewById<LinearLayout>(ViewIds.payment_success_autopayment).setVisible(fromAutoPayment && !profileIsAutomaticPayments)
    val content = dialogView.findViewById<TextView>(ViewIds.payment_success_text)
    content.setText(dialogView.getStringRes(if (fromAutoPayment && !profileIsAutomaticPayments) R.string.payment_automatic_succesfull_text else R.string.payment_payment_succesfull_text))
    dialogView.findViewById<SwitchMaterial>(ViewIds.payment_success_switch).setChecked(profileIsAutomaticPayments)
    val button = dialogView.findViewById<CardView>(ViewIds.payment_success_close)
    button.setOnClickListener {
        // Closing always dispatches the switch state, which starts at the profile's setting, so
        // closing without touching the switch sends the existing value again.
        dialogView.context.dispatchEvent(InvoiceAction.EnableAutomaticPayments(dialogView.findViewById<SwitchMaterial>(ViewIds.payment_success_switch).isChecked))
        alertDialog.dismiss()
    }
    alertDialog.setView(dialogView)
    alertDialog.show()
}

fun View.showPaymentUnsuccess() {
    val alertDialog = AlertDialog.Builder(context).create()
    val dialogView = View.inflate(alertDialog.context, R.layout.dialog_payment_unsucess, null)
    val button = dialogView.findViewById<CardView>(ViewIds.unsuccess_close)
    button.setOnClickListener {
        alertDialog.dismiss()
    }
    alertDialog.setView(dialogView)
    alertDialog.show()
}

fun View.showGdprDialog() {
    val alertDialog = AlertDialog.Builder(context).create()
    
    val dialogView = View.inflate(alertDialog.context, R.layout.check_gdpr, null)
    val textPart1 = dialogView.getStringRes(R.string.gdpr_modal_text_part1)
    val textPart2 = dialogView.getStringRes(R.string.gdpr_modal_text_part2)
    // A Slovak default locale gets the Slovak privacy link, and any other language gets the
    // English one.
    val url = if(Locale.getDefault().language == Locale("sk").language) dialogView.getStringRes(R.string.privacy_link_sk) else dialogView.getStringRes(R.string.privacy_link_en)
    // Builds "part1 <a href=url>part2</a>", so only the second text part is a link;
    // LinkMovementMethod below makes it tappable.
    val text = "<a href=$url>$textPart2</a>"
    val completetext = "$textPart1 $text"
    val gdprText = dialogView.findViewById<TextView>(ViewIds.gdpr_modal_text)
    gdprText.setText(completetext.fromHtmlCompat())
    gdprText.movementMethod = LinkMovementMethod.getInstance()
    gdprText.setLinkTextColor(dialogView.getColor(R.color.grey_400))
    dialogView.findViewById<CardView>(ViewIds.gdpr_modal_agree).setOnClickListener {
        dialogView.context.dispatchEvent(TermsEvents.Accept(privacy = true))
        alertDialog.dismiss()
    }
    // Disagreeing dispatches nothing; it only closes the dialog.
    dialogView.findViewById<CardView>(ViewIds.gdpr_modal_disagree).setOnClickListener {
        alertDialog.dismiss()
    }
    alertDialog.setView(dialogView)
    alertDialog.show()
}

fun View.showRememberCardDialog(invoiceId: InvoiceId, lastVisitedScreen: Screen) {
    val alertDialog = AlertDialog.Builder(context).create()
    val dialogView = View.inflate(alertDialog.context, R.layout.remember_card_dialog, null)
    // The pay button first stores the screen and invoice as the last payment in default
    // preferences, then starts the payment with the remember-card switch state.
    dialogView.findViewById<CardView>(ViewIds.remember_card_pay).setOnClickListener {
        dialogView.context.getDefaultPreferences().saveLastPayment(
            LastPayment(
                lastVisitedScreen,
                invoiceId
            )
        )
        dialogView.context.dispatchEvent(InvoiceAction.StartPayment(invoiceId, dialogView.findViewById<SwitchMaterial>(ViewIds.remember_card_switch).isChecked))
        alertDialog.dismiss()
    }
    alertDialog.setView(dialogView)
    alertDialog.show()
}

fun Context.startMainActivity(scrollToPosition: Int? = null, isPayment: Boolean? = null, tabPosition: TabPosition? = null) {
    val intent = Intent(this, MainActivity::class.java)
    // Clears the current task, so MainActivity starts as the only activity of a new one.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    if (scrollToPosition != null) {
        intent.putExtra("SCROLL_TO_POSITION", scrollToPosition)
    }
    // The tab and payment extras are always written, even when null: Gson encodes null as "null",
    // which attachMainScreen parses back to null.
    intent.putExtra(TabPosition::class.java.name, gson.toJson(tabPosition, TabPosition::class.java))
    intent.putExtra(Boolean::class.javaObjectType.name, gson.toJson(isPayment, Boolean::class.javaObjectType))
    startActivity(intent)
}

/**
 * Same task-clearing launch, flagged FIRST_LOGIN false and without tab or payment extras, so the
 * main screen shows no payment dialog.
 */
fun View.openMainActivity(scrollToPosition: Int? = null) {
    val intent = Intent(context, MainActivity::class.java)
    intent.putExtra("FIRST_LOGIN", false)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    if (scrollToPosition != null) {
        intent.putExtra("SCROLL_TO_POSITION", scrollToPosition)
    }
    context.startActivity(intent)
}

/**
 * Identical to openMainActivity except that FIRST_LOGIN is true.
 */
fun View.openMainActivityFirstLogin(scrollToPosition: Int? = null) {
    val intent = Intent(context, MainActivity::class.java)
    intent.putExtra("FIRST_LOGIN", true)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    if (scrollToPosition != null) {
        intent.putExtra("SCROLL_TO_POSITION", scrollToPosition)
    }
    context.startActivity(intent)
}

/**
 * Lets dialog click handlers dispatch an action with only the view's context.
 */
private fun Context.dispatchEvent(action: Action) = dispatchEvent(this, action)
