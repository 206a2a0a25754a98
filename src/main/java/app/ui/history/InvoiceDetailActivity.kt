/*
 * Renders one invoice in Compose from an id, and an optional payment outcome flag, both read from
 * the intent as JSON. Six app-level streams are collected as Result2 values. Composition sends
 * load and refresh actions while they are Idle, and picks what to draw from Pending, Failure or
 * Success. Terms, automatic payment, payment URL and PDF results are each turned into a snackbar,
 * toast, URL launch or file save, followed by the matching reset or terms event. The payment
 * dialog is driven by local state that every dismiss path clears.
 */
package app.ui.history

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.action.UserAction
import app.action.InvoiceAction
import app.action.SnackBarMessage
import app.action.TermsEvents
import app.base.ComposeActivity
import app.base.appOf
import base.dispatchEvent
import app.base.gson
import app.data.store.modalVisibleSubject
import app.devices.paymentErrorMessage
import app.http.Async
import app.http.Result2
import app.http.describeError
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.http.right
import app.news.InvoiceId
import app.news.saveAndOpenPdf
import app.ui.invoice.InvoiceDetailScreen
import app.ui.invoice.PaymentFailedDialog
import app.ui.invoice.PaymentSuccessDialog as PaymentSucceededDialog
import app.ui.preview.EffectSend
import app.ui.preview.LoadingIndicator
import app.ui.preview.collectAsResult
import app.ui.preview.rememberStateHolder
import app.ui.preview.showErrorState
import app.ui2.getStringResource
import app.ui2.openUrl
import app.ui2.showToast
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import java.io.NotActiveException
import sk.zse.drive.R

/**
 * Shows the detail of a single invoice and reacts to the results of the PDF download, payment,
 * automatic payment and terms requests.
 */
class InvoiceDetailActivity : ComposeActivity() {

    @OptIn(ExperimentalPermissionsApi::class, ExperimentalComposeUiApi::class)
    @Composable
    override fun Content() {
        // Pull navigation extras supplied by the caller
        val invoiceId = remember { gson.fromJson(intent.getStringExtra(InvoiceId::class.java.name), InvoiceId::class.java) }
        // The extra is keyed by the name of the boxed Boolean class. Gson returns null for a null
        // string, so an absent extra leaves the holder null and no result dialog appears.
        val paymentSuccess = rememberStateHolder(gson.fromJson(intent.getStringExtra(Boolean::class.javaObjectType.name), Boolean::class.javaObjectType))  // Payment result passed by the caller, if any

        // Runtime dependencies required later on
        val context = LocalContext.current
        // Both storage grants are only checked together with an API level below 29 (Q), both at
        // download time and when consuming the file result.
        val storagePermissionState = rememberMultiplePermissionsState(
            permissions = listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )

        // Collect all relevant data states
        val invoiceFileState = appOf(this).invoiceFile().collectAsResult(Result2.Idle)  // For invoice PDF/file download
        // The flow is built for this invoiceId, and the same id is used by every load, refresh and
        // retry action below.
        val invoiceState = appOf(this).invoiceDetail(invoiceId).collectAsResult(Result2.Idle)  // Single invoice details
        val paymentUrlState = appOf(this).paymentUrl().collectAsResult(Result2.Idle)  // Payment gateway url
        val termsState = appOf(this).termsAcceptance().collectAsResult(Result2.Idle)  // Terms acceptance
        val profileState = appOf(this).userProfile().collectAsResult(Result2.Idle)  // User profile
        val automaticPaymentState = appOf(this).automaticPayment().collectAsResult(Result2.Idle)  // Automatic payment update

        // Make sure we have user profile data loaded
        if (profileState is Result2.Idle) {
            // Only Idle triggers the request, so a profile that ends in Failure is not requested
            // again here, apart from swipe refresh.
            EffectSend(UserAction.RefreshProfile)
        }

        // Ensure invoice detail is loaded when this screen appears; with a payment result it is
        // refreshed, as the cached invoice may predate the payment.
        if (paymentSuccess.value != null) {
            // A present payment flag forces a refresh even when the invoice is already loaded.
            // Once the dialog is dismissed the flag is null, and only an Idle invoice state leads
            // to a load.
            EffectSend(InvoiceAction.RefreshInvoice(invoiceId))
        } else if (invoiceState is Result2.Idle) {
            EffectSend(InvoiceAction.LoadInvoice(invoiceId))
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Pending of either profile or invoice wins over an invoice Success. A profile Failure
            // alone does not block the detail, which then falls back to the profile-derived
            // defaults.
            when {
                // Handle loading state
                profileState is Result2.Pending || invoiceState is Result2.Pending -> {
                    LoadingIndicator()
                }
                // Handle error state
                invoiceState is Result2.Failure -> {
                    val error = invoiceState.error
                    showErrorState(
                        title = error.describeError(context).orEmpty(),
                        subtitle = error.describeParsingError(context).orEmpty(),
                        onRetry = { dispatchEvent(InvoiceAction.RefreshInvoice(invoiceId)) },  // Retry loading invoice
                        onBack = { finish() }  // Finish activity on back
                    )
                }
                // Handle success state (show invoice details)
                invoiceState is Result2.Success -> {
                    // The swipe indicator shows while the refresh part of the data is
                    // Async.Loading.
                    val refreshing = invoiceState.value.refresh == Async.Loading
                    SwipeRefresh(
                        state = rememberSwipeRefreshState(refreshing),
                        onRefresh = {
                            dispatchEvent(InvoiceAction.RefreshInvoice(invoiceId))
                            dispatchEvent(UserAction.RefreshProfile)
                        }
                    ) {
                        // The first flag is true when the profile lists at least one card, and the
                        // second when privacy approval is true. Both are false whenever right()
                        // gives no profile data. Below API 29 without both grants, a download
                        // launches the permission request and still dispatches the PDF action at
                        // once. The resulting file is held back by the check further down.
                        InvoiceDetailScreen(
                            onBack = { finish() },  // Finish activity on back
                            invoice = invoiceState.value.data,  // Show invoice details
                            automaticPayment = profileState.right()?.data?.cards?.isNotEmpty() ?: false,
                            automaticPaymentExist = profileState.right()?.data?.privacy?.approved == true,
                            onInvoiceDownload = { reportType ->
                                // Handle PDF download
                                if (!storagePermissionState.allPermissionsGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    // Request permissions on older Android versions
                                    storagePermissionState.launchMultiplePermissionRequest()
                                }
                                context.dispatchEvent(InvoiceAction.GetInvoicePDF(invoiceId = invoiceState.value.data.id, reportType = reportType))
                            }
                        )
                    }
                }
            }

            // Both outcomes end with TermsEvents.Accepted. A failure is first logged and shown as
            // a snackbar with its described message.
            if (termsState is Result2.Failure) {
                dispatchEvent(SnackBarMessage.ShowSnackBar(termsState.error.logError().describeError(context).orEmpty()))
                dispatchEvent(TermsEvents.Accepted)
            } else if (termsState is Result2.Success) {
                dispatchEvent(TermsEvents.Accepted)
            }

            when {
                automaticPaymentState is Result2.Failure -> {
                    val automaticPaymentError = automaticPaymentState.error
                    // HTTP 409 gets a fixed collision text instead of the server error
                    // description.
                    val isCollision = automaticPaymentError.hasHttpCode(409)

                    dispatchEvent(SnackBarMessage.ShowSnackBar(if (isCollision) getStringResource(R.string.automatic_payments_collided) else automaticPaymentError.logError().describeError(context).orEmpty()))
                    // Each automatic payment outcome is followed by this reset action.
                    dispatchEvent(InvoiceAction.ResetAutomaticPayments)
                }

                automaticPaymentState is Result2.Success -> {
                    // Pushes false to the shared modal visibility subject, so observers of it can
                    // hide their modal after a successful update.
                    modalVisibleSubject.onNext(false)
                    dispatchEvent(InvoiceAction.ResetAutomaticPayments)
                }
            }

            when {
                // Show loading of the payment url
                paymentUrlState == Result2.Pending -> LoadingIndicator()
                // Open url of the payment gateway
                paymentUrlState is Result2.Success -> {
                    // Keyed by the state, so the gateway URL is opened once per distinct Success
                    // value rather than on every recomposition.
                    LaunchedEffect(paymentUrlState) { context.openUrl(paymentUrlState.value.data.url) }
                    dispatchEvent(InvoiceAction.ResetStartPayment)
                }
                // Handle error of loading the payment url
                paymentUrlState is Result2.Failure -> {
                    // The message comes from paymentErrorMessage rather than describeError, unlike
                    // the other failures on this screen.
                    dispatchEvent(SnackBarMessage.ShowSnackBar(paymentErrorMessage(paymentUrlState.error)))
                    dispatchEvent(InvoiceAction.ResetStartPayment)
                }
                // Idle state
                else -> {}
            }

            // Show the payment result passed by the caller
            paymentSuccess.value?.let { success ->
                Dialog(
                    onDismissRequest = { paymentSuccess.value = null },
                    properties = DialogProperties(usePlatformDefaultWidth = false)
                ) {
                    // Any dismiss route, whether outside tap or the dialog's own callback, sets
                    // the holder to null. That removes the dialog and stops the forced refresh
                    // above.
                    if (success) {
                        // Receives two profile flags, at least one card and automaticPayments
                        // enabled. Both are false while the profile is not available.
                        PaymentSucceededDialog(
                            profileState.right()?.data?.cards?.isNotEmpty() == true,
                            profileState.right()?.data?.automaticPayments == true
                        ) { paymentSuccess.value = null }
                    } else {
                        PaymentFailedDialog { paymentSuccess.value = null }
                    }
                }
            }

            // Same condition as the download handler. While it holds, file results are neither
            // shown nor reset, so a finished download waits in the state until the grants arrive
            // or the device is Q or newer.
            if (!storagePermissionState.allPermissionsGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // No permission granted, nothing to do here
            } else {
                when {
                    // Show error
                    invoiceFileState is Result2.Failure -> {
                        context.showToast(getStringResource(R.string.invoice_file_error))
                        dispatchEvent(InvoiceAction.ResetInvoicePdf)
                    }
                    // Save and open the downloaded file
                    invoiceFileState is Result2.Success -> {
                        // The file name needs the invoice number. If the invoice is not a Success,
                        // the file is not saved and no reset is dispatched.
                        val invoiceDetail = invoiceState.right()

                        invoiceDetail?.let {
                            // Save file
                            val invoiceFile = "${getStringResource(R.string.invoice_file_name)}_" + invoiceDetail.data.invoiceNumber + ".pdf"
                            // Failures come back through the callback. NotActiveException maps to
                            // the no-app message, and any other exception maps to the generic file
                            // error.
                            context.saveAndOpenPdf(invoiceFileState.value.data, invoiceFile) { exception ->
                                val errorMessage = when (exception) {
                                    is NotActiveException -> R.string.invoice_file_no_app
                                    else -> R.string.invoice_file_error
                                }
                                // The reset below is dispatched right after the save call, without
                                // waiting for this callback.
                                context.showToast(getStringResource(errorMessage))
                            }

                            // Clear file state
                            dispatchEvent(InvoiceAction.ResetInvoicePdf)
                        }
                    }
                    // Show loader
                    invoiceFileState == Result2.Pending -> LoadingIndicator()
                }
            }
        }
    }
}
