/*
 * Renders the invoices screen as a single recycler list driven by reactive app state. When the
 * view attaches, it resets the shared year and prompt subjects, requests unpaid invoices, the
 * selected year's invoices and the profile, and clears the terms state. Seven state streams are
 * then combined into one rebuild that shows snackbars for failed side actions and lists unpaid
 * rows, an optional auto-pay prompt, the year filter button and the year's invoices. Pay buttons
 * save a LastPayment to preferences before dispatching StartPayment. That saved record later picks
 * which row shows a spinner and whether this screen opens the payment URL.
 */
package app.data.store

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.UserAction
import app.action.InvoiceAction
import app.action.TermsEvents
import app.charging.User
import app.charging.getAutoPaymentDialogVisible
import app.charging.getLastPayment
import app.charging.popRememberPayment
import app.charging.setAutoPaymentDialogVisible
import app.charging.saveLastPayment
import app.data.prefs.showGdprDialog
import app.data.prefs.showRememberCardDialog
import app.dates.DateFormatter
import app.devices.paymentErrorText
import app.api.ApiError
import app.history.HistoryScreen
import app.http.Result2
import app.http.DataState
import app.http.ListItem
import app.http.Async
import app.http.combineLatestSeptuple
import app.http.describeError
import app.http.describeParsingError
import app.http.empty
import app.http.hasHttpCode
import app.http.logError
import app.http.rightOrNull
import app.http.setLoadingState
import app.http.showAs
import app.http.toTwoDecimals
import app.http.whenAttached
import app.news.Invoice
import app.news.LastPayment
import app.news.PaymentStart
import app.news.Screen
import app.state.appState
import base.dispatchEvent
import app.ui.invoice.openInvoiceDetail as openInvoiceDetailFromView
import app.ui2.ViewUtils
import app.ui2.getDefaultPreferences
import app.ui2.openUrl
import common.RecyclerListView
import sk.zse.drive.R
import io.reactivex.subjects.BehaviorSubject
import java.net.HttpURLConnection
import java.util.Calendar

/**
 * Holds the year whose invoices are listed and starts at the current year. It lives at file level,
 * so every attach shares it, and attachInvoices resets it. Each emission reaches the binding that
 * dispatches RefreshUserInvoices for that year.
 */
val yearSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(Calendar.getInstance().get(Calendar.YEAR))
/**
 * Holds whether the auto-payment prompt may be shown. attachInvoices loads it from preferences,
 * and any false emission is written back to preferences by its binding.
 */
val modalVisibleSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)

/**
 * Placeholder row used when the selected year has no invoices; the year is formatted into the
 * filter text, so 2023 yields that string with 2023 filled in.
 */
private fun createEmptyItem(year: Int) =
        R.layout.invoice_empty_item.showAs {
            findViewById<TextView>(R.id.invoice_empty_text).text =
                    ViewUtils.getFormattedString(this, R.string.invoice_filter_text, year)
        }

/**
 * Fills the shared error layout for a failed invoice fetch. For HTTP 403 the no-permission title
 * and text are handed to the describe functions; every other error uses their default wording.
 */
private fun showError(view: View, err: ApiError) {
    view.findViewById<ImageView>(R.id.empty_screen_image).setImageResource(R.drawable.img_something_wrong)
    view.findViewById<TextView>(R.id.empty_screen_title).text = if (err.hasHttpCode(HttpURLConnection.HTTP_FORBIDDEN)) {
        val header = ViewUtils.getString(view, R.string.invoice_no_permission_title)
        err.logError().describeParsingError(view.context, header)
    } else {
        err.logError().describeParsingError(view.context)
    }
    view.findViewById<TextView>(R.id.empty_screen_text).text = if (err.hasHttpCode(HttpURLConnection.HTTP_FORBIDDEN)) {
        val text = ViewUtils.getString(view, R.string.invoice_no_permission_text)
        err.logError().describeError(view.context, text)
    } else {
        err.logError().describeError(view.context)
    }

    view.findViewById<TextView>(R.id.empty_screen_action).text = ViewUtils.getString(view, R.string.try_again)
    // Retry dispatches the Get actions, not the Refresh ones that swipe-to-refresh uses.
    view.findViewById<TextView>(R.id.empty_screen_action).setOnClickListener {
        view.dispatchEvent(InvoiceAction.GetUserUnpaidInvoices)
        view.dispatchEvent(InvoiceAction.GetUserInvoices())
    }
}

/**
 * Prompt row offering automatic payments. Activate dispatches EnableAutomaticPayments(true), and
 * its result comes back through appState.automaticPayment(). Cancel and the cross both emit false,
 * which hides the prompt on the next rebuild and persists the dismissal through the binding in
 * attachInvoices.
 */
private fun createAutoPayAlertItem(context: Context, enableState: Result2<ApiError, DataState<Unit>>): ListItem =
    R.layout.invoice_auto_pay_alert_item.showAs {
        findViewById<CardView>(R.id.invoice_item_activate).setOnClickListener {
            context.dispatchEvent(
                InvoiceAction.EnableAutomaticPayments(true)
            )
        }

        findViewById<TextView>(R.id.invoice_item_cancel).setOnClickListener {
            modalVisibleSubject.onNext(false)
        }

        findViewById<ImageView>(R.id.invoice_item_cross).setOnClickListener {
            modalVisibleSubject.onNext(false)
        }

        // The activate button shows its spinner only while the enable request is Pending.
        setLoadingState(findViewById<CardView>(R.id.invoice_item_activate), enableState is Result2.Pending,
                findViewById<TextView>(R.id.activate_text), findViewById<ProgressBar>(R.id.activate_progress))
    }

/**
 * Filter button row. The picker is hooked to the parentView given to attachInvoices and gets the
 * current yearSubject value, and the label reads as the title followed by that year.
 */
private fun createFilterButtonItem(view: View) =
        R.layout.invoice_filter_button.showAs {
            HistoryScreen.setupYearMonthPicker(view, false, findViewById<CardView>(R.id.invoice_filter_button), yearSubject.value)
            findViewById<TextView>(R.id.invoice_filter_title).text =
                    ViewUtils.getString(this, R.string.invoice_filter_title) + " " + yearSubject.value
        }

/**
 * Row for one invoice of the selected year. Visibility follows the separate isPaid and isUnpaid
 * flags: paid rows show the status and centre arrow, and unpaid rows show the bottom arrow and the
 * pay button. The price turns the primary colour only when the invoice is unpaid.
 */
@SuppressLint("SetTextI18n")
private fun createGeneralItem(invoice: Invoice, paymentState: Result2<ApiError, DataState<PaymentStart>>, user: User?) =
        R.layout.invoice_general_item.showAs {
            ViewUtils.setVisible(findViewById<TextView>(R.id.invoice_item_status), invoice.isPaid)
            ViewUtils.setVisible(findViewById<ImageView>(R.id.invoice_item_arrow_center), invoice.isPaid)
            ViewUtils.setVisible(findViewById<ImageView>(R.id.invoice_item_arrow_bottom), invoice.isUnpaid)
            ViewUtils.setVisible(findViewById<CardView>(R.id.invoice_item_unpaid_button), invoice.isUnpaid)
            findViewById<TextView>(R.id.invoice_item_number).text =
                    ViewUtils.getString(this, R.string.invoice) + " " + invoice.invoiceNumber
            // When createdAt is null, the let yields null and string concatenation appends the
            // text "null" after the label.
            findViewById<TextView>(R.id.invoice_item_issued).text =
                    ViewUtils.getString(this, R.string.invoice_issued) + " " + invoice.createdAt?.let { DateFormatter.format(it, "dd MMMM yyyy") }
            findViewById<TextView>(R.id.invoice_item_status).text =
                    ViewUtils.getString(this, R.string.invoice_state) + " " + ViewUtils.getString(this, invoice.invoiceState.translate)
            findViewById<TextView>(R.id.invoice_item_price).text = invoice.price.toTwoDecimals().toPlainString() + " €"
            findViewById<TextView>(R.id.invoice_item_unpaid_text).text =
                    ViewUtils.getString(this, R.string.invoice_pay) + " " + invoice.price.toTwoDecimals().toPlainString() + " €"
            ViewUtils.setTextColorRes(findViewById<TextView>(R.id.invoice_item_price),
                    if (invoice.isUnpaid) R.color.colorPrimary else R.color.black)


            // Tapping the content area opens the invoice detail for this id, whatever the paid
            // state.
            findViewById<LinearLayout>(R.id.invoice_item_content).setOnClickListener {
                openInvoiceDetailFromView(invoice.id)
            }

            // A privacy approval of exactly false shows the GDPR dialog, while null or true goes
            // on to pay. When popRememberPayment returns true and the loaded user has no cards,
            // the remember-card dialog replaces the payment. A null user makes cards?.isEmpty() ==
            // true false, so the payment still starts.
            findViewById<CardView>(R.id.invoice_item_unpaid_button).setOnClickListener {
                when (user?.privacy?.approved) {
                    false -> showGdprDialog()
                    else -> {
                        if (ViewUtils.getSharedPreferences(this).popRememberPayment()) {
                            if (user?.cards?.isEmpty() == true) {
                                showRememberCardDialog(invoice.id, Screen.INVOICES_LIST)
                                return@setOnClickListener
                            }
                        }

                        // LastPayment must be saved before StartPayment is dispatched, because
                        // both the spinner check below and the payment-URL handler in
                        // attachInvoices read it back.
                        context.also { context ->
                            context.getDefaultPreferences().saveLastPayment(
                                    LastPayment(Screen.INVOICES_LIST, invoice.id))
                            context.dispatchEvent(InvoiceAction.StartPayment(invoice.id))
                        }
                    }
                }
            }

            // One payment state is shared by every row, so the spinner is limited to the row whose
            // id matches the saved last payment. With invoices 7 and 9 listed and 9 clicked, only
            // row 9 spins while the request is Pending.
            setLoadingState(findViewById<CardView>(R.id.invoice_item_unpaid_button),
                    paymentState is Result2.Pending && ViewUtils.getSharedPreferences(this).getLastPayment()?.invoiceID == invoice.id,
                    findViewById<TextView>(R.id.invoice_item_unpaid_text), findViewById<ProgressBar>(R.id.invoice_item_unpaid_process))
        }

/**
 * Row in the unpaid section. first, last and size come from the row's position in the unpaid list,
 * so only the first row carries the section header and count.
 */
@SuppressLint("SetTextI18n")
private fun createUnpaidItem(invoice: Invoice, paymentState: Result2<ApiError, DataState<PaymentStart>>, first: Boolean, last: Boolean, size: Int, user: User?) =
        R.layout.invoice_unpaid_item.showAs {
            findViewById<TextView>(R.id.invoice_item_number).text =
                    ViewUtils.getString(this, R.string.invoice) + " " + invoice.invoiceNumber
            findViewById<TextView>(R.id.invoice_item_date).text =
                    ViewUtils.getString(this, R.string.invoice_issued) + " " + invoice.createdAt?.let { DateFormatter.format(it, "dd MMMM yyyy") }
            findViewById<TextView>(R.id.invoice_item_pay_text).text =
                    ViewUtils.getString(this, R.string.invoice_pay) + " " + invoice.price.toTwoDecimals().toPlainString() + " €"
            findViewById<TextView>(R.id.invoice_item_price).text = invoice.price.toTwoDecimals().toPlainString() + " €"


            // An unpaid invoice follows the same GDPR, remember-card and payment flow as the
            // general row; any other invoice opens its detail instead.
            findViewById<CardView>(R.id.invoice_item_pay).setOnClickListener {
                if (invoice.isUnpaid) {
                    when (user?.privacy?.approved) {
                        false -> showGdprDialog()
                        else -> {
                            if (ViewUtils.getSharedPreferences(this).popRememberPayment()) {
                                if (user?.cards?.isEmpty() == true) {
                                    showRememberCardDialog(invoice.id, Screen.INVOICES_LIST)
                                    return@setOnClickListener
                                }
                            }

                            context.also { context ->
                                context.getDefaultPreferences().saveLastPayment(
                                        LastPayment(Screen.INVOICES_LIST, invoice.id))
                                context.dispatchEvent(InvoiceAction.StartPayment(invoice.id))
                            }
                        }
                    }
                } else {
                    openInvoiceDetailFromView(invoice.id)
                }
            }

            // Same spinner rule as the general row: Pending and the saved last-payment id equals
            // this invoice.
            setLoadingState(findViewById<CardView>(R.id.invoice_item_pay),
                    paymentState is Result2.Pending && ViewUtils.getSharedPreferences(this).getLastPayment()?.invoiceID == invoice.id,
                    findViewById<TextView>(R.id.invoice_item_pay_text), findViewById<ProgressBar>(R.id.invoice_item_payment_process))

            ViewUtils.setVisible(findViewById<LinearLayout>(R.id.invoice_item_header), first)
            // With size 3 the header reads the plural label followed by " (3)", and with size 1 it
            // uses the singular string with no count.
            findViewById<TextView>(R.id.invoice_item_count).text =
                    if (size > 1) ViewUtils.getString(this, R.string.invoice_item_unpaid) + " (" + size + ")"
                    else ViewUtils.getString(this, R.string.invoice_item_unpaid_one)

            // The last flag is passed to setDividerVisible, which handles the divider for the
            // final unpaid row.
            ViewUtils.setDividerVisible(findViewById<View>(R.id.invoice_item_unpaid_divider), last)
            // Tapping anywhere else on the row opens the detail, even for an unpaid invoice.
            findViewById<LinearLayout>(R.id.invoice_item_parent).setOnClickListener {
                openInvoiceDetailFromView(invoice.id)
            }
        }

/**
 * Wires this view to the invoice state once it is attached; parentView is only used to host the
 * year picker of the filter button.
 */
fun View.attachInvoices(parentView: View) {
    whenAttached {
        fun refreshInvoices(view: View) {
            view.dispatchEvent(InvoiceAction.RefreshUserUnpaidInvoices)
            view.dispatchEvent(InvoiceAction.RefreshUserInvoices(yearSubject.value))
        }

        // Resetting to the current year on each attach makes the year binding below replay it, so
        // RefreshUserInvoices for that year is dispatched along with the plain GetUserInvoices.
        yearSubject.onNext(Calendar.getInstance().get(Calendar.YEAR))
        // Restores any earlier dismissal of the auto-pay prompt before the combined binding reads
        // the subject.
        modalVisibleSubject.onNext(ViewUtils.getSharedPreferences(this@attachInvoices).getAutoPaymentDialogVisible())
        dispatchEvent(InvoiceAction.GetUserUnpaidInvoices)
        dispatchEvent(InvoiceAction.GetUserInvoices())
        dispatchEvent(UserAction.GetProfile)
        dispatchEvent(TermsEvents.Clear)

        // Pull-to-refresh dispatches the Refresh actions for unpaid invoices and for the year
        // currently held in yearSubject.
        findViewById<SwipeRefreshLayout>(R.id.invoice_swipe_refresh).setOnRefreshListener { refreshInvoices(this@attachInvoices) }

        bind(yearSubject) { year ->
            dispatchEvent(InvoiceAction.RefreshUserInvoices(year))
        }

        // Only false is persisted; nothing here writes true back to preferences.
        bind(modalVisibleSubject) { visible ->
            if (visible == false) {
                ViewUtils.getSharedPreferences(this@attachInvoices).setAutoPaymentDialogVisible(false)
            }
        }

        // Emits once all seven streams have emitted, then again on any change.
        // distinctUntilChanged keeps repeated identical modal values from rebuilding the list.
        bind(
            combineLatestSeptuple(
                appState.invoicesState, appState.profileState(), appState.unpaidInvoicesState, appState.paymentUrl(),
                modalVisibleSubject.distinctUntilChanged(), appState.privacyAcceptance, appState.automaticPayment()
            )
        ) { (invoicesState, userState, unpaidState, paymentState, modalVisible, termState, automaticPayment) ->
            val invoices = invoicesState.rightOrNull?.data ?: listOf<Invoice>()
            val unpaidInvoices = unpaidState.rightOrNull?.data ?: listOf<Invoice>()
            val user = userState.rightOrNull?.data
            // loading drives only the swipe indicator and is true while a refresh of
            // already-loaded invoices runs. inProgress drives the centre spinner while either
            // fetch is Pending.
            val loading = invoicesState.rightOrNull?.refresh is Async.Loading
            val inProgress = invoicesState is Result2.Pending || unpaidState is Result2.Pending

            // Each handled outcome is followed by Clear, and a failure also shows the parsed error
            // in a snackbar.
            when (termState) {
                is Result2.Failure -> {
                    ViewUtils.showSnackbar(ViewUtils.getActivity(this@attachInvoices).findViewById<CoordinatorLayout>(R.id.main_coordinator),
                            termState.error.logError().describeParsingError(context).orEmpty())
                    dispatchEvent(TermsEvents.Clear)
                }
                is Result2.Success -> dispatchEvent(TermsEvents.Clear)
                else -> Unit
            }

            // HTTP 409 shows the dedicated collision message and other failures show the parsed
            // error. Success emits false to hide the prompt and, through its binding, persist the
            // dismissal. Both outcomes dispatch ResetAutomaticPayments.
            when (automaticPayment) {
                is Result2.Failure -> {
                    ViewUtils.showSnackbar(ViewUtils.getActivity(this@attachInvoices).findViewById<CoordinatorLayout>(R.id.main_coordinator),
                            if (automaticPayment.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT)) {
                                ViewUtils.getString(this@attachInvoices, R.string.automatic_payments_collided)
                            } else {
                                automaticPayment.error.logError().describeParsingError(context).orEmpty()
                            })
                    dispatchEvent(InvoiceAction.ResetAutomaticPayments)
                }
                is Result2.Success -> {
                    modalVisibleSubject.onNext(false)
                    dispatchEvent(InvoiceAction.ResetAutomaticPayments)
                }
                else -> Unit
            }

            // A failed payment start shows its error text and resets the payment state.
            when (paymentState) {
                is Result2.Failure -> {
                    ViewUtils.showSnackbar(ViewUtils.getActivity(this@attachInvoices).findViewById<CoordinatorLayout>(R.id.main_coordinator),
                            paymentErrorText(paymentState.error))
                    dispatchEvent(InvoiceAction.ResetStartPayment)
                }
                // A payment that the invoice detail started is the detail's to open.
                is Result2.Success -> if (ViewUtils.getSharedPreferences(this@attachInvoices).getLastPayment()?.screen != Screen.INVOICE_DETAIL) {
                    // The lambda runs when no browser can open the URL. ResetStartPayment is
                    // dispatched only when this screen handled the URL.
                    context.openUrl(paymentState.value.data.url) {
                        ViewUtils.showSnackbar(ViewUtils.getActivity(this@attachInvoices).findViewById<CoordinatorLayout>(R.id.main_coordinator),
                                ViewUtils.getString(this@attachInvoices, R.string.payment_no_browser))
                    }
                    dispatchEvent(InvoiceAction.ResetStartPayment)
                }
                else -> Unit
            }

            // The recycler appears only on Success and the error layout only on Failure; while
            // Pending, only the spinner is shown.
            ViewUtils.setVisible(findViewById<ProgressBar>(R.id.invoice_progress), inProgress)
            ViewUtils.setVisible(findViewById<RecyclerListView>(R.id.invoice_recycler), invoicesState is Result2.Success)
            ViewUtils.setVisible(findViewById<View>(R.id.error_layout), invoicesState is Result2.Failure)
            findViewById<SwipeRefreshLayout>(R.id.invoice_swipe_refresh).isRefreshing = loading


            // Idle triggers the Get actions again, so a reset invoice state makes this screen
            // request its data anew.
            when (invoicesState) {
                Result2.Idle -> {
                    dispatchEvent(InvoiceAction.GetUserUnpaidInvoices)
                    dispatchEvent(InvoiceAction.GetUserInvoices())
                }

                is Result2.Failure -> showError(findViewById<View>(R.id.error_layout), invoicesState.error)

                else -> {
                    // An empty year gives a single placeholder row, and the year falls back to the
                    // current one when the subject has no value.
                    val invoiceItems = if (invoices.isNotEmpty()) {
                        invoices.map { invoice ->
                            createGeneralItem(invoice, paymentState, user)
                        }
                    } else {
                        listOf(createEmptyItem(yearSubject.value ?: Calendar.getInstance().get(Calendar.YEAR)))
                    }

                    val unpaidItems = if (unpaidInvoices.isNotEmpty()) {
                        // With two unpaid invoices, index 0 gets first = true and index 1 gets
                        // last = true, and both rows receive size 2.
                        unpaidInvoices.mapIndexed { index, invoice ->
                            createUnpaidItem(invoice, paymentState, index == 0, index + 1 == unpaidInvoices.size, unpaidInvoices.size, user)
                        }
                    } else {
                        emptyList<ListItem>()
                    }

                    // The prompt needs all three: the modal flag still true, automaticPayments
                    // explicitly false, and at least one saved card. A null user therefore never
                    // sees it.
                    val autoPaymentDialog = if (modalVisible && user?.automaticPayments == false && user?.cards?.isNotEmpty() == true) {
                        createAutoPayAlertItem(ViewUtils.getActivity(this@attachInvoices), automaticPayment)
                    } else {
                        empty()
                    }

                    // The list order is unpaid rows, then the prompt or an empty item, then the
                    // filter button, then the year's invoices or the placeholder.
                    val button = createFilterButtonItem(parentView)
                    findViewById<RecyclerListView>(R.id.invoice_recycler).replaceItems(unpaidItems + autoPaymentDialog + button + invoiceItems)
                }
            }
        }
    }
}
