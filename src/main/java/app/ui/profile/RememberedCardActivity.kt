/*
 * Renders the remembered-card screen in a Compose activity, driven by three app-level state
 * streams: the profile, the remembered-card request and the privacy acceptance result. The profile
 * stream chooses between requesting the profile, showing a loading indicator and showing the card
 * screen. The card screen's callbacks either set local dialog flags or store the last payment
 * screen and dispatch a RememberCard action. Request results are handled by dispatching snackbar,
 * TermsEvents.Done or ResetRememberCard events, and a remembered URL is opened through the URI
 * handler. An optional Boolean intent extra, parsed as JSON, shows a success or failure dialog
 * until the user dismisses it.
 */
package app.ui.profile

import app.action.InvoiceAction
import app.action.UserAction
import app.action.SnackBarMessage
import app.action.TermsEvents

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.ui.automaticpayments.rememberedCardScreen

import app.base.ComposeActivity
import app.base.appOf
import app.base.dispatchEvent
import app.base.gson

import app.charging.saveLastPayment

import app.http.Result2
import app.http.describeError
import app.http.logError
import app.http.rightOrNull

import app.ui.invoice.PrivacyPolicyDialog

import app.news.LastPayment
import app.charging.isAutomaticPayments
import app.news.RememberedState
import app.news.Screen

import app.ui.preview.EffectSend
import app.ui.preview.LoadingIndicator
import app.ui.preview.collectAsValue
import app.ui.preview.rememberStateHolder
import app.ui.preview.showSimpleDialog

import sk.zse.drive.R

import app.ui2.getDefaultPreferences
import app.ui2.getStringResource

/**
 * Activity showing the remembered payment card screen.
 */
class RememberedCardActivity : ComposeActivity() {

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun Content() {
        // The extra's key is the boxed Boolean class name. A missing extra parses to null, which
        // suppresses the result dialog further down, while "true" or "false" selects which titles
        // it shows.
        val isSavedInCache: Boolean? =
            gson.fromJson(intent.getStringExtra(Boolean::class.javaObjectType.name), Boolean::class.javaObjectType)
        // Seeded from the extra and kept in state, so dismissing the result dialog can clear it to
        // null and hide the dialog.
        val isSavedInCacheByUser = rememberStateHolder(isSavedInCache)
        val context = LocalContext.current
        // Each stream is collected with Idle as its starting value until the app state emits.
        val appState = appOf(this).profileState().collectAsValue(Result2.Idle)
        val rememberedState = appOf(this).rememberedState().collectAsValue(Result2.Idle)
        val rememberCardResult = appOf(this).privacyAcceptance.collectAsValue(Result2.Idle)
        val showDialog = rememberStateHolder(false)
        val showRememberAgree = rememberStateHolder(false)

        // Asks for a profile update on its own, separately from the GetProfile request sent below
        // while the profile is still Idle.
        EffectSend(this, UserAction.UpdateProfile)
        Box(modifier = Modifier.fillMaxWidth()) {
            when (val state = appState) {
                Result2.Idle -> {
                    EffectSend(this@RememberedCardActivity, UserAction.GetProfile)
                }
                Result2.Pending -> {
                    LoadingIndicator()
                }
                else -> {
                    val data = state.rightOrNull()
                    val user = data?.data
                    // Only the first card's number is shown.
                    val card = user?.cards?.firstOrNull()?.number

                    rememberedCardScreen(card,
                        onBack = { finish() },
                        onRemoveCard = { showDialog.value = true },
                        onAddCard = {
                            if (state.rightOrNull()?.data?.privacy?.approved == false) {
                                showRememberAgree.value = true
                            } else {
                                // Stores REMEMBER_CARD with no further data as the last payment
                                // screen before the request is dispatched; both remove paths below
                                // do the same before dispatching RememberCard(false).
                                saveLastPayment(
                                    context.getDefaultPreferences(),
                                    LastPayment(Screen.REMEMBER_CARD, null)
                                )
                                dispatchEvent(context, InvoiceAction.RememberCard(true))
                            }
                        })
                }
            }
            // Either outcome of the privacy acceptance ends with TermsEvents.Done; a failure first
            // shows its logged error description, or an empty message when there is none.
            if (rememberCardResult is Result2.Failure) {
                dispatchEvent(
                    context,
                    SnackBarMessage.ShowSnackBar(rememberCardResult.error.logError().describeError(context).orEmpty())
                )
                dispatchEvent(this@RememberedCardActivity, TermsEvents.Done)
            } else if (rememberCardResult is Result2.Success) {
                dispatchEvent(this@RememberedCardActivity, TermsEvents.Done)
            }

            if (showRememberAgree.value) {
                // The platform's default dialog width is switched off, and both an outside
                // dismissal and the dialog's own callback clear the flag.
                Dialog(
                    onDismissRequest = { showRememberAgree.value = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false)
                ) {
                    PrivacyPolicyDialog {
                        showRememberAgree.value = false
                    }
                }
            }

            // Pending shows a loading indicator over the screen, and Idle shows nothing.
            when (val rememberedResult = rememberedState) {
                Result2.Pending -> LoadingIndicator()
                is Result2.Success -> {
                    // Only a Remembered state opens its url; every success, and
                    // every failure too, then dispatches ResetRememberCard.
                    if (rememberedResult.value.data is RememberedState.Remembered) {
                        val remembered = rememberedResult.value.data as RememberedState.Remembered
                        val uriHandler = LocalUriHandler.current
                        // Keyed on the result, so the URL opens once for each new result instead
                        // of on every recomposition.
                        LaunchedEffect(rememberedResult) { uriHandler.openUri(remembered.url) }
                    }
                    dispatchEvent(context, InvoiceAction.ResetRememberCard)
                }
                is Result2.Failure -> {
                    // A failure shows one fixed error string whatever the error was.
                    dispatchEvent(
                        context,
                        SnackBarMessage.ShowSnackBar(
                            this@RememberedCardActivity.getStringResource(R.string.remember_card_error)
                        )
                    )
                    dispatchEvent(context, InvoiceAction.ResetRememberCard)
                }
                else -> {

                }
            }
            when (val savedByUser = isSavedInCacheByUser.value) {
                // Null means there is no saved result to report.
                null -> {}
                else -> {
                    // True selects the success title and false selects the unsuccessful one.
                    val alertTitle = if (savedByUser) {
                        stringResource(R.string.remember_card_success_title)
                    } else {
                        stringResource(R.string.remember_card_unsuccess_title)
                    }

                    val alertText = if (!savedByUser) {
                        stringResource(R.string.remember_card_unsuccess_title)
                    } else {
                        stringResource(R.string.remember_card_success_title)
                    }
                    // Dismissing sets the holder to null, which closes this branch on the next
                    // composition.
                    showSimpleDialog(alertTitle, alertText, onDismiss = { isSavedInCacheByUser.value = null })
                }
            }

            when {
                // The remove-card confirmation opens once the card screen's remove callback sets
                // the flag. Only its texts depend on the user, because confirming in either branch
                // runs the same steps.
                showDialog.value -> {
                    // Only a loaded profile with automatic payments set to true uses the
                    // automatic-payments texts; a pending or failed profile falls back to the
                    // plain remove dialog.
                    if (appState.rightOrNull()?.data?.isAutomaticPayments == true) {
                        showSimpleDialog(
                            stringResource(R.string.automatic_payments_remove_card_title),
                            stringResource(R.string.automatic_payments_remove_card_text), onDismiss = {
                                showDialog.value = false
                            }) {
                            saveLastPayment(
                                context.getDefaultPreferences(),
                                LastPayment(Screen.REMEMBER_CARD, null)
                            )
                            dispatchEvent(context, InvoiceAction.RememberCard(false))
                            // Clearing the flag after the dispatch closes the confirmation dialog.
                            showDialog.value = false
                        }
                    } else {
                        showSimpleDialog(
                            stringResource(R.string.remembered_card_remove),
                            stringResource(R.string.remembered_card_remove_text), onDismiss = {
                                showDialog.value = false
                            }) {
                            saveLastPayment(
                                context.getDefaultPreferences(),
                                LastPayment(Screen.REMEMBER_CARD, null)
                            )
                            dispatchEvent(context, InvoiceAction.RememberCard(false))
                            // Same as the automatic-payments branch: the dialog closes once the
                            // removal request has been dispatched.
                            showDialog.value = false
                        }
                    }

                }
            }
        }
    }

}
