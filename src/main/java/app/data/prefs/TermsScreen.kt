/*
 * Runs the terms-and-privacy consent screen. startTerms packs four flags into an intent as JSON,
 * requests both documents and starts TermsActivity in a new task. termsAndConditions runs once the
 * view is attached: it reads the flags back, sets up the toolbar, back handling and checkboxes,
 * then binds app-level streams for document state, acceptance results and logout. Acceptance goes
 * out as TermsEvents carrying versions from the loaded documents, and a finished acceptance clears
 * the back stack and closes the screen. Back presses reach the screen through the shared
 * termsBackPressSubject.
 */
package app.data.prefs

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.UserAction
import app.action.TermsEvents
import app.base.appOf
import app.base.dispatchEvent
import app.base.gson
import app.charging.SessionState
import app.http.Result2
import app.http.combineLatestPair
import app.http.describeParsingError
import app.http.leftOrNull
import app.http.logError
import app.http.subscribeOnce
import app.http.whenAttached
import app.ui2.bindProgress
import app.ui2.createAlertDialog
import app.ui2.dismissScreen
import app.ui2.intentString
import app.ui2.openUrl
import app.ui2.getHostActivity
import app.ui2.setVisible
import app.ui2.showSnackbar
import app.ui2.viewString
import sk.zse.drive.R
import ui.TermsActivity
import io.reactivex.subjects.PublishSubject
import java.util.Locale

/**
 * Shared subject whose emissions are handled by the binding in termsAndConditions, which shows a
 * dialog or dismisses the screen; every attached terms view that bound it reacts to each emission.
 */
val termsBackPressSubject: PublishSubject<Unit> = PublishSubject.create()

fun View.startTerms(
    isLogged: Boolean,
    isMustAnswer: Boolean,
    isPrivacy: Boolean,
    isTerms: Boolean
) {
    // The flags travel as one JSON string under "TYPE_OF_TERMS"; termsAndConditions parses the
    // same key into the same class, so a change to the key or to TermsAndConditions must be made
    // on both sides.
    val intent = Intent(context, TermsActivity::class.java).also {
        // NEW_TASK together with CLEAR_TASK replaces the existing task, so the terms screen
        // becomes the only activity and back cannot return to earlier screens.
        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        it.putExtra("TYPE_OF_TERMS", gson.toJson(TermsAndConditions(isLogged, isMustAnswer, isPrivacy, isTerms)))
    }
    // Both document loads are requested from the launching view before the activity starts; the
    // screen itself then requests the two state loads.
    dispatchEvent(this, TermsEvents.LoadTerms)
    dispatchEvent(this, TermsEvents.LoadPrivacy)
    context.startActivity(intent)

}

fun View.termsAndConditions() {
    val v = this
    // All setup happens inside whenAttached, and an early return from this block skips every
    // binding below.
    v.whenAttached {
        dispatchEvent(v, TermsEvents.LoadTermsState)
        dispatchEvent(v, TermsEvents.LoadPrivacyState)
        // A missing extra or unparsable JSON both end as null, which closes the screen a few lines
        // down.
        val termsAndConditions: TermsAndConditions? = try {
            gson.fromJson(
                v.intentString("TYPE_OF_TERMS"),
                TermsAndConditions::class.java
            )
        } catch (e: Throwable) {
            null
        }
        v.findViewById<Toolbar>(R.id.terms_toolbar).let {
            it.title = v.viewString(R.string.terms_and_condition_title)
        }
        // The toolbar title is set before this check, so it is applied even when the screen is
        // about to close.
        termsAndConditions ?: let {
            v.dismissScreen()
            return@whenAttached
        }
        // Read-only layout: no scroll padding and no next button
        val isMinimalScreen = ((!termsAndConditions.isLogged || termsAndConditions.isTerms) && termsAndConditions.isPrivacy)
        // Example: a logged-out user with isPrivacy true, or a logged user with isTerms and
        // isPrivacy both true, gets the minimal layout; a logged user with isTerms false and
        // isPrivacy true does not.
        if (isMinimalScreen) {
            v.findViewById<ScrollView>(R.id.terms_scroll).let {
                it.setPadding(0, 0, 0, 0)
            }
        }
        // When an answer is required the navigation icon is removed, so leaving is only attempted
        // through back presses, which then show a dialog instead of closing.
        if (termsAndConditions.isMustAnswer) {
            v.findViewById<Toolbar>(R.id.terms_toolbar).navigationIcon = null
        } else {
            v.findViewById<Toolbar>(R.id.terms_toolbar).let {
                it.setNavigationOnClickListener { v.getHostActivity().onBackPressed() }
                it.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
            }
        }
        // Only logged users get the logout menu; the outcome of UserAction.Logout is handled by
        // the logoutState binding below.
        if (termsAndConditions.isLogged) {
            v.findViewById<Toolbar>(R.id.terms_toolbar).let {
                it.menu.clear()
                it.inflateMenu(R.menu.auth_logout)
                it.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.auth_logout -> dispatchEvent(v, UserAction.Logout)

                    }
                    // Returning true marks every menu click as handled, including ids other than
                    // auth_logout.
                    true
                }
            }
        }

        // While an answer is required a back press only shows an informational dialog with a
        // single OK button; otherwise it closes the screen.
        bind(termsBackPressSubject) {
            if (termsAndConditions.isMustAnswer) {
                    v.context.createAlertDialog(
                        title = v.viewString(R.string.terms_answer_dialog_title),
                        message = v.viewString(R.string.terms_answer_dialog_message),
                        positiveText = v.viewString(R.string.ok)
                    )
            } else {
                v.dismissScreen()
            }
        }

        // Each emission carries the latest terms and privacy states together; a failure in either
        // one takes precedence over success in the other.
        bind(
            appOf(v).termsState
                .combineLatestPair(appOf(v).privacyState))
        { (termsState, privacyState) ->
            if (termsState is Result2.Failure<*> || privacyState is Result2.Failure<*>) {
                (termsState.leftOrNull
                    ?: privacyState.leftOrNull).let {
                    // The error view shows the terms error if there is one, else the privacy
                    // error; its retry action reloads both states even if only one failed.
                    v.findViewById<FrameLayout>(R.id.terms_error).addErrorView(it) {
                    dispatchEvent(v, TermsEvents.LoadTermsState)
                    dispatchEvent(v, TermsEvents.LoadPrivacyState)
                } }
            } else if (termsState is Result2.Success && privacyState is Result2.Success) {

                // A checkbox is clickable only for logged users who have not yet accepted that
                // document; a logged user with isTerms true sees the terms box locked and checked.
                v.findViewById<CheckBox>(R.id.terms_checkbox).isClickable =
                    termsAndConditions.isLogged && !termsAndConditions.isTerms
                v.findViewById<CheckBox>(R.id.privacy_checkbox).isClickable =
                    termsAndConditions.isLogged && !termsAndConditions.isPrivacy

                // The next button is hidden in the minimal layout, so no acceptance can be sent
                // from it.
                v.findViewById<CardView>(R.id.terms_next_btn).setVisible(!isMinimalScreen)
                v.findViewById<CheckBox>(R.id.terms_checkbox).isChecked =
                    termsAndConditions.isTerms
                v.findViewById<CheckBox>(R.id.privacy_checkbox).isChecked =
                    termsAndConditions.isPrivacy

                v.findViewById<CardView>(R.id.terms_next_btn).let {

                    // The listener is replaced on each double-success emission and captures that
                    // emission's states, so the versions sent come from the most recently loaded
                    // documents.
                    it.setOnClickListener {
                        // If either box is unchecked a confirmation dialog appears, and its
                        // positive action still sends the current, unchecked values.
                        if (!v.findViewById<CheckBox>(R.id.terms_checkbox).isChecked ||
                            !v.findViewById<CheckBox>(R.id.privacy_checkbox).isChecked) {
                            v.context.createAlertDialog(
                                title = v.viewString(R.string.terms_uncheck_title),
                                message = v.viewString(R.string.terms_uncheck_message),
                                positiveText = v.viewString(R.string.terms_uncheck_positive),
                                negativeText = v.viewString(R.string.terms_uncheck_negative),
                                onPositive = {
                                    appOf(v).session.subscribeOnce { session ->
                                        if (session is SessionState.Logged) {
                                            // A non-null firstName is treated as an individual and
                                            // sends terms (versionIndividual) plus privacy; a null
                                            // firstName sends only terms with versionLegal; a
                                            // session that is not Logged sends nothing.
                                            if (session.user.firstName != null) {
                                                dispatchEvent(
                                                    v, TermsEvents.AcceptTerms(
                                                        termsState.value.data!!.versionIndividual,
                                                        v.findViewById<CheckBox>(R.id.terms_checkbox).isChecked,
                                                        "INDIVIDUAL"
                                                    )
                                                )
                                                dispatchEvent(
                                                    v, TermsEvents.AcceptPrivacy(
                                                        privacyState.value.data!!.version,
                                                        v.findViewById<CheckBox>(R.id.privacy_checkbox).isChecked
                                                    )
                                                )
                                            } else {
                                                dispatchEvent(
                                                    v, TermsEvents.AcceptTerms(
                                                        termsState.value.data!!.versionLegal,
                                                        v.findViewById<CheckBox>(R.id.terms_checkbox).isChecked,
                                                        "LEGAL"
                                                    )
                                                )
                                            }
                                        }
                                    }
                                })
                        } else {
                            // Same dispatch as the dialog's positive action, without asking first.
                            appOf(v).session.subscribeOnce { session ->
                                if (session is SessionState.Logged) {
                                    if (session.user.firstName != null) {
                                        dispatchEvent(
                                            v, TermsEvents.AcceptTerms(
                                                termsState.value.data!!.versionIndividual,
                                                v.findViewById<CheckBox>(R.id.terms_checkbox).isChecked,
                                                "INDIVIDUAL"
                                            )
                                        )
                                        dispatchEvent(
                                            v, TermsEvents.AcceptPrivacy(
                                                privacyState.value.data!!.version,
                                                v.findViewById<CheckBox>(R.id.privacy_checkbox).isChecked
                                            )
                                        )
                                    } else {
                                        dispatchEvent(
                                            v, TermsEvents.AcceptTerms(
                                                termsState.value.data!!.versionLegal,
                                                v.findViewById<CheckBox>(R.id.terms_checkbox).isChecked,
                                                "LEGAL"
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Visibility is recomputed on every emission; while either state is neither Success
            // nor Failure, both the error view and the content stay hidden.
            v.findViewById<FrameLayout>(R.id.terms_error).setVisible(
                termsState is Result2.Failure<*> ||
                        privacyState is Result2.Failure<*>
            )
            v.findViewById<ScrollView>(R.id.terms_scroll).setVisible(
                termsState is Result2.Success<*> &&
                        privacyState is Result2.Success<*>
            )
        }
        // The session is looked up once per acceptance emission to tell legal entities from
        // individuals.
        bind(
            appOf(v).termsAcceptance.combineLatestPair(
                appOf(v).privacyAcceptance
            )
        ) { (acceptTerms, acceptPrivacy) ->
            appOf(v).session.subscribeOnce { session ->
                if (acceptTerms !is Result2.Failure && acceptPrivacy !is Result2.Failure) {
                    // Legal entities only accept the terms, so one success is enough
                    if (acceptTerms is Result2.Success) {
                        // Example: with firstName null, acceptTerms Success and acceptPrivacy not
                        // a Failure, the screen closes at once; an individual falls through and
                        // waits until both succeed.
                        val firstName = (session as? SessionState.Logged)?.user?.firstName
                        if (firstName == null) {
                            // The back stack is cleared before dismissing, in both closing paths.
                            clearBackStack(v)
                            v.dismissScreen()
                            return@subscribeOnce
                        }
                    }
                    if (acceptTerms is Result2.Success && acceptPrivacy is Result2.Success) {
                        clearBackStack(v)
                        v.dismissScreen()
                    }
                } else if (acceptTerms is Result2.Failure) {
                    // A terms failure is reported first; a privacy failure is shown only when
                    // terms did not fail, and both use the error_accept_terms fallback text.
                    v.findViewById<CoordinatorLayout>(R.id.terms_and_conditions_coordinator).showSnackbar(
                        acceptTerms.error.logError().describeParsingError(
                            v.context, v.viewString(R.string.error_accept_terms)
                        ))
                } else if (acceptPrivacy is Result2.Failure) {
                    v.findViewById<CoordinatorLayout>(R.id.terms_and_conditions_coordinator).showSnackbar(
                        acceptPrivacy.error.logError().describeParsingError(
                            v.context, v.viewString(R.string.error_accept_terms)
                        ))
                }
            }
        }
        // A successful logout restarts the app through context.restart; a failure only shows a
        // snackbar and the screen stays.
        bind(appOf(v).logoutState) { logoutState ->
            if (logoutState is Result2.Success) {
                v.context.restart()
            } else if (logoutState is Result2.Failure) {
                v.findViewById<CoordinatorLayout>(R.id.terms_and_conditions_coordinator).showSnackbar(
                    logoutState.error.logError().describeParsingError(
                        v.context, v.viewString(R.string.error_logout)
                    ))
            }
        }
        // One progress view tracks all five streams: document loads, both acceptances and logout.
        bindProgress(
            v.findViewById<View>(R.id.terms_progress),
            listOf(
                appOf(v).termsState,
                appOf(v).privacyState,
                appOf(v).termsAcceptance,
                appOf(v).privacyAcceptance,
                appOf(v).logoutState
            )
        )
        // Logged individuals see the GDPR section; logged legal entities get it hidden and a
        // ShowGdpr event instead; a session that is not Logged hides it and dispatches nothing.
        appOf(v).session.subscribeOnce { state ->
            v.findViewById<LinearLayout>(R.id.terms_gdpr).let {
                it.setVisible(state is SessionState.Logged && state.user.firstName != null)
            }
            if (state is SessionState.Logged && state.user.firstName == null) dispatchEvent(v, TermsEvents.ShowGdpr)
        }

        v.findViewById<FrameLayout>(R.id.terms_more_info).setOnClickListener {
            // The link depends on language and session: Slovak and legal gives the legal Slovak
            // link, other Slovak cases the individual one, then legal or individual English; only
            // the language is compared, not the region.
            appOf(v).session.subscribeOnce {
                v.context.openUrl(
                    when {
                        Locale.getDefault().language == Locale("sk").language &&
                                (it is SessionState.Logged && it.user.firstName == null) ->
                            v.viewString(R.string.terms_link_legal_sk)
                        Locale.getDefault().language == Locale("sk").language ->
                            v.viewString(R.string.terms_link_individual_sk)
                        (it is SessionState.Logged && it.user.firstName == null) ->
                            v.viewString(R.string.terms_link_legal_en)
                        else ->
                            v.viewString(R.string.terms_link_individual_en)
                    })
            } }
        // The privacy link depends only on the device language and does not look at the session.
        v.findViewById<FrameLayout>(R.id.marketing_more_info).setOnClickListener { v.context.openUrl(
            if (Locale.getDefault().language == Locale("sk").language)
                v.viewString(R.string.privacy_link_sk)
            else
                v.viewString(R.string.privacy_link_en)
        ) }


    }
}
