/*
 * Shows the automatic-payments screen and reacts to four app-level states: profile, remembered
 * card, terms acceptance and the automatic-payment request. Each state is read through
 * rememberValue starting from Idle, and a `when` on its current Result2 decides what to draw or
 * which event to dispatch. The remembered-card and payment results are handled and then reset with
 * an InvoiceAction, so the same answer is not acted on again. Failures appear as snack bar
 * messages.
 */
package app.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import app.action.Action
import app.action.InvoiceAction
import app.action.SnackBarMessage
import app.action.TermsEvents
import app.base.AppHelpers
import app.base.ComposeActivity
import app.data.store.modalVisibleSubject
import app.http.Result2
import app.http.describeError
import app.http.hasHttpCode
import app.http.logError
import app.ui.automaticpayments.AutomaticPaymentsScreen
import app.ui.preview.EffectSend
import app.ui.preview.LoadingIndicator
import app.ui.preview.rememberValue
import app.ui2.getStringResource
import java.net.HttpURLConnection
import sk.zse.drive.R
import app.action.UserAction
import app.charging.isAutomaticPayments
import app.news.RememberedState

class AutomaticPaymentsActivity : ComposeActivity() {

    @Composable
    override fun Content() {
        val context = LocalContext.current

        // Every state starts as Idle until its source emits, so each `when` below must tolerate
        // Idle.
        val rememberCardState = rememberValue(AppHelpers.appOf(this).rememberedState(), Result2.Idle)
        val user = rememberValue(AppHelpers.appOf(this).profileState(), Result2.Idle)
        val termsState = rememberValue(AppHelpers.appOf(this).termsAcceptance, Result2.Idle)
        val paymentsState = rememberValue(AppHelpers.appOf(this).automaticPayment(), Result2.Idle)

        // Requests a profile refresh so the switch reflects current data, not only what the
        // profile state already holds.
        EffectSend(this, UserAction.RefreshProfile)

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (user) {
                Result2.Idle -> {
                    // Idle means no profile has been loaded yet, so one is requested.
                    EffectSend(this@AutomaticPaymentsActivity, UserAction.GetProfile)
                }

                Result2.Pending -> {
                    LoadingIndicator()
                }

                is Result2.Success -> {
                    // A Success is expected to carry data; a null value here throws.
                    val user = user.value.data!!
                    val isChecked = user.isAutomaticPayments
                    // Passes the switch state, whether at least one card is stored, and whether
                    // privacy terms are approved.
                    AutomaticPaymentsScreen(
                        isChecked, user.cards.firstOrNull() != null,
                        onBack = this@AutomaticPaymentsActivity::finish,
                        user.privacy.approved
                    )
                }

                else -> {

                }
            }



            when (rememberCardState) {
                Result2.Pending -> {
                    LoadingIndicator()
                }

                is Result2.Success -> {
                    // Keyed on the state, so this runs once per new result. A Remembered value
                    // opens its URL and any other value opens nothing. ResetRememberCard is
                    // dispatched in both cases, so the same result is not handled twice.
                    val uriHandler = LocalUriHandler.current; LaunchedEffect(rememberCardState) { (rememberCardState.value.data as? RememberedState.Remembered)?.let { uriHandler.openUri(it.url) }; AppHelpers.dispatchEvent(context, InvoiceAction.ResetRememberCard) }
                }

                is Result2.Failure -> {

                    // Shows a fixed message rather than the server's error text.
                    AppHelpers.dispatchEvent(
                        context,
                        SnackBarMessage.ShowSnackBar(getStringResource(R.string.remember_card_error))
                    )
                }

                else -> {}
            }

            when (termsState) {
                is Result2.Failure -> {
                    AppHelpers.dispatchEvent(
                        context,
                        SnackBarMessage.ShowSnackBar(describeError(termsState.error.logError(), context))
                    )
                    // Both outcomes end with TermsEvents.Accepted, so listeners continue whether
                    // or not the terms call succeeded.
                    AppHelpers.dispatchEvent(this@AutomaticPaymentsActivity, TermsEvents.Accepted)
                }
                is Result2.Success -> {
                    AppHelpers.dispatchEvent(this@AutomaticPaymentsActivity, TermsEvents.Accepted)
                }
                else -> {}
            }

            // Once per answer, not on every recomposition.
            LaunchedEffect(paymentsState) { when (paymentsState) {
                is Result2.Success -> {
                    modalVisibleSubject.onNext(false)
                    AppHelpers.dispatchEvent(this@AutomaticPaymentsActivity, InvoiceAction.ResetAutomaticPayments)
                }
                is Result2.Failure -> {
                    // A 409 Conflict gets its own message. Any other error is logged and described
                    // generically.
                    val message = if (paymentsState.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT)) {
                        getStringResource(R.string.automatic_payments_collided)
                    } else {
                        describeError(paymentsState.error.logError(), context)
                    }
                    AppHelpers.dispatchEvent(this@AutomaticPaymentsActivity, SnackBarMessage.ShowSnackBar(message))
                    // Resetting after the message moves the state out of Failure, so a later
                    // attempt's result is handled again.
                    AppHelpers.dispatchEvent(this@AutomaticPaymentsActivity, InvoiceAction.ResetAutomaticPayments)
                }

                else -> {

                }
            } }

        }
    }
}
