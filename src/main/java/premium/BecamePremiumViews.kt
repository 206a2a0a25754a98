/*
 * Builds the screen for choosing a premium program. It reads a serialized RegistrationType from
 * the launching intent, asks for the user's programs, and fills three program cards (eco, partner
 * and flat) from the returned pricing. The selection lives only in the views: setProgramSelection
 * and setProgramBorder show a card's check mark, and getSelectedProgram reads it back by finding
 * which check mark is visible. The bottom button then acts by ScreenFactory variant: Requested
 * submits a ChangeProgram action and watches submitState, while Selected and Unselected return the
 * chosen program as an activity result. openPremiumActivity and openPremiumActivityForResult write
 * the same "PREMIUM_PROGRAMS" extra that loadPremiumPage parses.
 */
package premium

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import app.action.UserAction
import app.appOf
import app.base.dispatchEvent
import app.base.gson
import app.charging.ProgramType
import app.charging.ProgramType.AcKind
import app.charging.ProgramType.DcKind
import app.charging.ProgramType.ParkingKind
import app.charging.ProgramType.UfcKind
import app.charging.ProgramDto
import app.charging.programCode
import app.data.prefs.showErrorState
import app.http.Result2
import app.http.describeMessage
import app.http.fromHtmlCompat
import app.http.hasHttpCode
import app.http.logError
import app.http.setToolbar
import app.http.whenAttached
import app.ui2.activity
import app.ui2.finish
import app.ui2.getColor
import app.ui2.getFormattedString
import app.ui2.getString
import app.ui2.getStringExtra
import app.ui2.isVisible
import app.ui2.resultOK
import app.ui2.rotate
import app.ui2.setVisible
import app.ui2.setVisibleIf
import app.ui2.show
import app.ui2.showSnackbar
import app.ui2.showToast
import common.RecyclerListView
import sk.zse.drive.R.id.became_premium
import sk.zse.drive.R.id.became_premium_coordinator
import sk.zse.drive.R.id.became_premium_progress
import sk.zse.drive.R.id.became_premium_text
import sk.zse.drive.R.id.became_premium_toolbar
import sk.zse.drive.R.id.eco
import sk.zse.drive.R.id.flat
import sk.zse.drive.R.id.partner
import sk.zse.drive.R.id.premium_ac_charging
import sk.zse.drive.R.id.premium_ac_parking
import sk.zse.drive.R.id.premium_addendum
import sk.zse.drive.R.id.premium_check
import sk.zse.drive.R.id.premium_circle
import sk.zse.drive.R.id.premium_commitment
import sk.zse.drive.R.id.premium_container
import sk.zse.drive.R.id.premium_dc_charging
import sk.zse.drive.R.id.premium_desc
import sk.zse.drive.R.id.premium_middle
import sk.zse.drive.R.id.premium_more
import sk.zse.drive.R.id.premium_more_image
import sk.zse.drive.R.id.premium_more_text
import sk.zse.drive.R.id.premium_parking
import sk.zse.drive.R.id.premium_payment
import sk.zse.drive.R.id.premium_price
import sk.zse.drive.R.id.premium_price_desc
import sk.zse.drive.R.id.premium_reservation
import sk.zse.drive.R.id.premium_rfid
import sk.zse.drive.R.id.premium_title
import sk.zse.drive.R.id.premium_ufc_charging
import sk.zse.drive.R.id.premium_ufc_parking
import sk.zse.drive.R.id.program_error
import sk.zse.drive.R.id.program_success
import sk.zse.drive.R.id.programs_progress
import sk.zse.drive.R
import ui.profile.BecamePremiumActivity
import java.net.HttpURLConnection

/** The binder of BecamePremiumActivity. */
fun View.becamePremium() = loadPremiumPage()

/**
 * Wires the whole page in one pass inside whenAttached. If the extra is missing or cannot be
 * parsed, currentScreen is null and the activity finishes without binding anything.
 */
fun View.loadPremiumPage() {
    whenAttached {
        // Any parsing exception is printed and turned into null, so a malformed extra ends at the
        // finish() in the else branch instead of crashing. Gson also returns null for a null
        // string, which takes the same path.
        val registration = try {
            gson.fromJson(getStringExtra("PREMIUM_PROGRAMS"), RegistrationType::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
        val currentScreen = registration?.screen

        val toolbar = findViewById<Toolbar>(became_premium_toolbar)
        setToolbar(toolbar)
        findViewById<Toolbar>(became_premium_toolbar).title = getString(R.string.became_premium_title)
        // Requests the programs before binding. The results arrive through programsState, which
        // the bind block below renders.
        dispatchEvent(UserAction.GetUserPrograms)

        // with(currentScreen) makes this@with the ScreenFactory value that the click guards and
        // the selection step below test against.
        if (currentScreen != null) with(currentScreen) {
            // Each state sets three mutually exclusive areas at the end of the block: content for
            // Success, the error list for Failure and the spinner for Pending.
            bind(appOf().programsState) { state ->
                val isSuccess = state is Result2.Success
                if (state is Result2.Success) {
                    // Each program from the response is matched by name against programCode of a
                    // kind. A name that matches none of AcKind, ParkingKind or DcKind binds no
                    // card.
                    for (it in state.value.data!!.programs) {
                        if (it.name == programCode(AcKind)) {
                            val programTitle = getString(R.string.became_premium_program_eco)
                            // monthFee is inserted into the formatted price string. The other
                            // pricing fields are passed to the card as text, unchanged.
                            val programPrice = getFormattedString(R.string.became_premium_program_eco_price, it.pricing.monthFee)
                            val priceInKwh = getString(R.string.became_premium_program_eco_price_desc)
                            val programDesc = getString(R.string.became_premium_program_eco_desc)
                            val acCharging = it.pricing.acCharging
                            val dcCharging = it.pricing.dcCharging
                            val ufcCharging = it.pricing.ufcCharging
                            val parking = it.pricing.parking
                            val reservation = it.pricing.reservation
                            val rfid = it.pricing.rfidFee
                            val commitment = getString(R.string.became_premium_program_eco_commitment)
                            val payment = getString(R.string.became_premium_program_eco_payment)
                            // selected is passed as false, so every card starts unselected. The
                            // selection is applied afterwards by the when below.
                            findViewById<View>(eco)
                                .bindProgramDetails(
                                    programTitle, programPrice, priceInKwh,
                                    programDesc, dcCharging, acCharging,
                                    ufcCharging, parking,
                                    reservation, rfid, commitment,
                                    payment, false
                                )
                            findViewById<View>(eco).setOnClickListener {
                                // Cards react to clicks only when the screen is not Requested, or
                                // when the request has no pending change. highlight is true only
                                // outside Requested, where it turns the button to the primary
                                // colour; in Requested, the button colour comes from pending
                                // instead.
                                if (this@with !is ScreenFactory.Requested || this@with.request.pending == null)
                                    setProgramSelection(AcKind, this@with !is ScreenFactory.Requested)
                            }
                        } else if (it.name == programCode(ParkingKind)) {
                            // The partner card shows the ParkingKind program and has the same
                            // click guard as the eco card.
                            val programTitle =
                                getString(R.string.became_premium_program_partner)
                            val programPrice = getFormattedString(
                                R.string.became_premium_program_partner_price,
                                it.pricing.monthFee
                            )
                            val priceInKwh = getString(R.string.became_premium_program_partner_price_desc)
                            val programDesc = getString(R.string.became_premium_program_partner_desc)
                            val acCharging = it.pricing.acCharging
                            val dcCharging = it.pricing.dcCharging
                            val ufcCharging = it.pricing.ufcCharging
                            val parking = it.pricing.parking
                            val reservation = it.pricing.reservation
                            val rfid = it.pricing.rfidFee
                            val commitment = getString(R.string.became_premium_program_partner_commitment)
                            val payment = getString(R.string.became_premium_program_partner_payment)
                            findViewById<View>(partner)
                                .bindProgramDetails(
                                    programTitle, programPrice, priceInKwh,
                                    programDesc, dcCharging, acCharging,
                                    ufcCharging, parking,
                                    reservation, rfid, commitment,
                                    payment, false
                                )
                            findViewById<View>(partner).setOnClickListener {
                                if (this@with !is ScreenFactory.Requested || this@with.request.pending == null)
                                    setProgramSelection(ParkingKind, this@with !is ScreenFactory.Requested)
                            }
                        } else if (it.name == programCode(DcKind)) {
                            // The flat card shows the DcKind program and has the same click guard
                            // as the eco card.
                            val programTitle = getString(R.string.became_premium_program_flat)
                            val programPrice = getFormattedString(
                                R.string.became_premium_program_flat_price,
                                it.pricing.monthFee
                            )
                            val priceInKwh = getString(R.string.became_premium_program_flat_price_desc)
                            val programDesc =
                                getString(R.string.became_premium_program_flat_desc)
                            val acCharging = it.pricing.acCharging
                            val dcCharging = it.pricing.dcCharging
                            val ufcCharging = it.pricing.ufcCharging
                            val parking = it.pricing.parking
                            val reservation = it.pricing.reservation
                            val rfid = it.pricing.rfidFee
                            val commitment = getString(R.string.became_premium_program_flat_commitment)
                            val payment = getString(R.string.became_premium_program_flat_payment)
                            findViewById<View>(flat)
                                .bindProgramDetails(
                                    programTitle, programPrice, priceInKwh,
                                    programDesc, dcCharging, acCharging,
                                    ufcCharging, parking,
                                    reservation, rfid, commitment,
                                    payment, false
                                )
                            findViewById<View>(flat).setOnClickListener {
                                if (this@with !is ScreenFactory.Requested || this@with.request.pending == null)
                                    setProgramSelection(DcKind, this@with !is ScreenFactory.Requested)
                            }
                        }
                        // This when runs once per program in the loop, after that program's card
                        // is bound. For Requested, the null check lets only the first pass select
                        // request.program. For example, with three programs, the first pass marks
                        // the requested card, and the next two see a check mark and skip. If the
                        // requested program is UfcKind, no card matches, so the selection stays
                        // null on every pass. Selected and Unselected reapply the same program on
                        // each pass, with highlight off only for UfcKind.
                        when (this@with) {
                            is ScreenFactory.Requested -> if (getSelectedProgram() == null) {
                                setProgramSelection(
                                    this@with.request.program,
                                    false
                                )
                            }
                            is ScreenFactory.Selected -> setProgramSelection(this@with.program, this@with.program !is UfcKind)
                            is ScreenFactory.Unselected -> setProgramSelection(this@with.program, this@with.program !is UfcKind)
                        }
                    }
                    // The addendum is HTML from the response and is rendered through
                    // fromHtmlCompat.
                    findViewById<TextView>(premium_addendum).text = fromHtmlCompat(state.value.data!!.addendum)
                } else if (state is Result2.Failure)
                    // The retry callback dispatches GetUserPrograms again, which feeds a new state
                    // into this same bind block.
                    findViewById<RecyclerListView>(program_error).apply {
                        showErrorState(state.error,
                            false) { this@loadPremiumPage.dispatchEvent(UserAction.GetUserPrograms) }
                    }
                // These three calls run for every state, so moving from Failure to Success hides
                // the error list again.
                findViewById<NestedScrollView>(program_success).setVisible(isSuccess)
                findViewById<RecyclerListView>(program_error).setVisible(state is Result2.Failure)
                findViewById<View>(programs_progress).setVisible(state is Result2.Pending)
            }

            // The button is wired once, outside the programs bind, so each click reads the
            // selection from the views at that moment.
            when(this) {
                is ScreenFactory.Requested -> {
                    // submitState reports the ChangeProgram request sent by the button. Success
                    // shows a toast and closes the screen; failure shows a snackbar on the
                    // coordinator.
                    bind(appOf().submitState) { state ->
                        if (state is Result2.Success) {
                            context.showToast(getString(R.string.became_premium_sent))
                            finish()
                        } else if (state is Result2.Failure) {
                            // A 409 conflict is described without passing through logError. Every
                            // other failure is logged first and then described.
                            if (state.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT)) {
                                findViewById<CoordinatorLayout>(became_premium_coordinator).showSnackbar(state.error.describeMessage(context))
                            } else {
                                findViewById<CoordinatorLayout>(became_premium_coordinator).showSnackbar(state.error.logError().describeMessage(context))
                            }
                        }
                        // The button spinner is visible only while the submit is Pending.
                        findViewById<View>(became_premium_progress).setVisible(state is Result2.Pending)
                    }
                    findViewById<CardView>(became_premium).show()
                    // While a change is pending, the button shows the pending text, is grey, and
                    // its click does nothing.
                    findViewById<TextView>(became_premium_text).text =
                        if (this.request.pending != null)
                            getString(R.string.user_pending_user)
                        else getString(R.string.became_premium_send)
                    findViewById<CardView>(became_premium).setOnClickListener {
                        // Click cases: with no pending request and a selection that differs from
                        // request.program, it dispatches ChangeProgram; with no pending request
                        // and the same program, it just finishes. With nothing selected, the first
                        // condition still holds when request.program is set, so the let skips and
                        // nothing happens.
                        if (this.request.pending == null && this.request.program != getSelectedProgram())
                            getSelectedProgram()?.let {
                                dispatchEvent(UserAction.ChangeProgram(it))
                            }
                        else if (this.request.pending == null)
                            finish()
                    }
                    findViewById<CardView>(became_premium)
                        .setCardBackgroundColor(
                            if (this.request.pending != null) getColor(
                                R.color.textGrey
                            )
                            else getColor(R.color.colorPrimary)
                        )
                }
                is ScreenFactory.Selected -> {
                    // The button is grey if no check mark is visible when this runs.
                    // setProgramSelection with highlight true later switches it to the primary
                    // colour.
                    findViewById<CardView>(became_premium).show()
                    findViewById<CardView>(became_premium)
                        .setCardBackgroundColor(
                            if (getSelectedProgram() == null) getColor(
                                R.color.textGrey
                            )
                            else getColor(R.color.colorPrimary)
                        )
                    // Without a selection the click does nothing. Otherwise the chosen kind is
                    // wrapped in ProgramDto, serialized to JSON under "SELECTED_PROGRAM", set with
                    // resultOK, and the screen finishes.
                    findViewById<CardView>(became_premium).setOnClickListener {
                        getSelectedProgram()?.also {
                            resultOK {
                                putExtra("SELECTED_PROGRAM", gson.toJson(ProgramDto(it)))
                            }
                            finish()
                        }
                    }
                }
                is ScreenFactory.Unselected -> {
                    // Same button wiring as the Selected branch.
                    findViewById<CardView>(became_premium).show()
                    findViewById<CardView>(became_premium)
                        .setCardBackgroundColor(
                            if (getSelectedProgram() == null) getColor(
                                R.color.textGrey
                            )
                            else getColor(R.color.colorPrimary)
                        )
                    findViewById<CardView>(became_premium).setOnClickListener {
                        getSelectedProgram()?.also {
                            resultOK {
                                putExtra("SELECTED_PROGRAM", gson.toJson(ProgramDto(it)))
                            }
                            finish()
                        }
                    }
                }
            }
        } else {
            // Reached when the extra could not be turned into a RegistrationType with a screen.
            finish()
        }
    }
}

/**
 * Marks exactly one of the three cards and clears the other two, looking them up through the
 * activity. A kind with no card, such as UfcKind, clears all three. When highlight is false, the
 * button colour is left as it is rather than greyed.
 */
private fun View.setProgramSelection(
    program: ProgramType,
    highlight: Boolean
) = activity.findViewById<View>(eco).run {
    setProgramBorder(program is AcKind)
}.also {
    activity.findViewById<View>(partner).run {
        setProgramBorder(program is ParkingKind)
    }
}.also {
    activity.findViewById<View>(flat).run {
        setProgramBorder(program is DcKind)
    }
}.also {
    if (highlight) activity.findViewById<CardView>(became_premium)
        .setCardBackgroundColor(
            getColor(
                R.color.colorPrimary
            )
        )
}

/**
 * Sets the selected look of one card: check mark visibility, plus primary or grey borders on the
 * container and the circle. getSelectedProgram reads the check mark, so it must change together
 * with the borders.
 */
fun View.setProgramBorder(selected: Boolean) {
    findViewById<ImageView>(premium_check).setVisibleIf(selected)
    findViewById<LinearLayout>(premium_container).setBackgroundResource(
        if (selected) R.drawable.border_primary_thin
        else R.drawable.border_grey_thin
    )
    findViewById<FrameLayout>(premium_circle).setBackgroundResource(
        if (selected) R.drawable.circle_border_primary_thin
        else R.drawable.circle_border_grey_thin
    )
}

// The program whose check mark is visible is the selected one
fun View.getSelectedProgram(): ProgramType? = if (findViewById<View>(eco).findViewById<ImageView>(premium_check).isVisible) AcKind
else if (findViewById<View>(flat).findViewById<ImageView>(premium_check).isVisible) DcKind
else if (findViewById<View>(partner).findViewById<ImageView>(premium_check).isVisible) ParkingKind
else null

/**
 * Fills one program card from already formatted strings, putting the same parking text into all
 * three parking fields. The details start collapsed: premium_middle is shown, and then
 * setShowMoreState(true) hides it and sets the show-more label.
 */
fun View.bindProgramDetails(
    title: String, price: String, priceDesc: String,
    desc: String, dcCharging: String, acCharging: String,
    ufcCharging: String, parking: String,
    reservation: String, rfid: String,
    commitment: String, payment: String,
    selected: Boolean
) {
    findViewById<TextView>(premium_title).text = title
    findViewById<TextView>(premium_price).text = price
    findViewById<TextView>(premium_price_desc).text = priceDesc
    findViewById<TextView>(premium_desc).text = desc
    findViewById<TextView>(premium_commitment).text = commitment
    findViewById<TextView>(premium_payment).text = payment
    setProgramBorder(selected)
    findViewById<LinearLayout>(premium_middle).show()
    findViewById<TextView>(premium_dc_charging).text = dcCharging
    findViewById<TextView>(premium_ufc_charging).text = ufcCharging
    findViewById<TextView>(premium_ac_charging).text = acCharging
    findViewById<TextView>(premium_parking).text = parking
    findViewById<TextView>(premium_ac_parking).text = parking
    findViewById<TextView>(premium_ufc_parking).text = parking
    findViewById<TextView>(premium_reservation).text = reservation
    findViewById<TextView>(premium_rfid).text = rfid
    // premium_middle was just shown, so isVisible is true here and the call collapses the details.
    findViewById<LinearLayout>(premium_middle).isVisible.run {
        setShowMoreState(this)
    }
    // Each click passes the current visibility, and setShowMoreState sets the opposite, so
    // repeated clicks toggle between expanded and collapsed.
    findViewById<View>(premium_more).setOnClickListener {
        findViewById<LinearLayout>(premium_middle).isVisible.also {
            setShowMoreState(it)
        }
    }
}

/**
 * state means the details are currently visible. true collapses them, rotates the arrow to 0 and
 * shows the show-more label; false expands them, rotates it to -180 and shows the show-less label.
 */
fun View.setShowMoreState(
    state: Boolean
) {
    findViewById<ImageView>(premium_more_image).rotate(
        if (state) 0f else -180f
    )
    findViewById<TextView>(premium_more_text).text = getString(
        if (state) R.string.premium_show_more
        else R.string.premium_show_less
    )
    findViewById<LinearLayout>(premium_middle).setVisible(!state)
}

/**
 * Starts the screen without expecting a result. The type is wrapped in RegistrationType and
 * serialized under the key that loadPremiumPage reads.
 */
fun View.openPremiumActivity(
    type: ScreenFactory
) {
    context.startActivity(Intent(context, BecamePremiumActivity::class.java).apply {
        putExtra("PREMIUM_PROGRAMS", gson.toJson(RegistrationType(type)))
    })
}

fun View.openPremiumActivityForResult(
    type: ScreenFactory
) {
    // The result comes back with request code 1000. For Selected and Unselected, it carries the
    // "SELECTED_PROGRAM" extra set before finishing.
    activity.startActivityForResult(Intent(context, BecamePremiumActivity::class.java).apply {
        putExtra("PREMIUM_PROGRAMS", gson.toJson(RegistrationType(type)))
    }, 1000)
}
