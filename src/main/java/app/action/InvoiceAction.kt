/*
 * Defines every invoice-related action as one sealed hierarchy derived from Action. Most requests
 * (load, refresh, PDF, payment and card settings) have a matching Finish action that carries a
 * Result of ApiError or the payload. Several flows also have a Reset object. Companion factories
 * provide alternative names for two of the requests.
 */
package app.action

import app.api.ApiError
import app.http.Result
import app.news.ComfortPaymentState
import app.news.Invoice
import app.news.InvoiceId
import app.news.PaymentStart
import app.news.ReportType
import app.news.RememberedState
import java.io.InputStream
import java.util.Calendar

/**
 * Being sealed, a when over InvoiceAction can cover every subclass without an else branch.
 */
sealed class InvoiceAction : Action() {
    /**
     * The default year is read from Calendar each time the action is built, so it follows the
     * device clock. Callers can still pass null explicitly.
     */
    data class GetUserInvoices(val year: Int? = Calendar.getInstance().get(Calendar.YEAR)): InvoiceAction()
    data class UserInvoicesFinish(val result: Result<ApiError, List<Invoice>>): InvoiceAction()
    data class RefreshUserInvoices(val year: Int? = Calendar.getInstance().get(Calendar.YEAR)) : InvoiceAction()
    /**
     * Written as a plain class with hand-made equals, hashCode and toString rather than a data
     * class. The private setter means result can only change inside this class, and nothing here
     * reassigns it after construction.
     */
    class RefreshUserInvoicesFinish(result: Result<ApiError, List<Invoice>>) : InvoiceAction() {
        var result: Result<ApiError, List<Invoice>> = result
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // The class is final, so the is check accepts only this exact type, and equality rests
            // solely on result.
            if (other !is RefreshUserInvoicesFinish) return false
            return result == other.result
        }

        override fun hashCode(): Int = result!!.hashCode()

        override fun toString(): String = "RefreshUserInvoicesFinish(result=$result)"
    }


    /**
     * Parameterless actions are singleton objects, so two dispatches of one compare equal by
     * identity.
     */
    object GetUserUnpaidInvoices: InvoiceAction()

    data class UserUnpaidInvoicesFinish(val result: Result<ApiError, List<Invoice>>): InvoiceAction()
    object RefreshUserUnpaidInvoices: InvoiceAction()

    data class RefreshUserUnpaidInvoicesFinish(val result: Result<ApiError, List<Invoice>>): InvoiceAction()

    data class GetInvoice(val id: InvoiceId) : InvoiceAction()
    data class GetInvoiceFinish(val id: InvoiceId, val result: Result<ApiError, Invoice>): InvoiceAction()

    data class RefreshInvoice(val id: InvoiceId) : InvoiceAction()
    data class RefreshInvoiceFinish(val id: InvoiceId, val result: Result<ApiError, Invoice>): InvoiceAction()

    object LoadUserHomeInvoices : InvoiceAction()
    data class UserHomeInvoicesFinish(val result: Result<ApiError, List<Invoice>>): InvoiceAction()
    object RefreshUserHomeInvoices : InvoiceAction()
    data class RefreshUserHomeInvoicesFinish(val result: Result<ApiError, List<Invoice>>): InvoiceAction()

    data class GetInvoicePDF(val invoiceId: InvoiceId, val reportType: ReportType) : InvoiceAction()
    data class GetInvoicePDFFinished(val result: Result<ApiError, InputStream>) : InvoiceAction()
    object ResetInvoicePdf: InvoiceAction()

    /**
     * rememberCard is false unless a caller asks otherwise.
     */
    data class StartPayment(val id: InvoiceId, val rememberCard: Boolean = false): InvoiceAction()
    data class StartPaymentFinished(val result: Result<ApiError, PaymentStart>): InvoiceAction()
    object ResetStartPayment: InvoiceAction()

    data class RememberCard(val remember: Boolean): InvoiceAction()
    data class RememberCardFinished(val result: Result<ApiError, RememberedState>): InvoiceAction()
    object ResetRememberCard: InvoiceAction()

    data class AutomaticPayments(val enabled: Boolean): InvoiceAction()
    data class AutomaticPaymentsFinish(val result: Result<ApiError, Unit>): InvoiceAction()
    object ResetAutomaticPayments: InvoiceAction()

    data class InitComfortPayment(val id: InvoiceId) : InvoiceAction()
    data class InitComfortPaymentFinish(val result: Result<ApiError, ComfortPaymentState>) : InvoiceAction()
    object ResetComfortPayment : InvoiceAction()

    // The names some screens send these actions under.
    companion object {
        // These return the ordinary data classes, so LoadInvoice(id) equals GetInvoice(id) and
        // matches the same when branch.
        fun LoadInvoice(id: InvoiceId) = GetInvoice(id)
        fun EnableAutomaticPayments(enabled: Boolean) = AutomaticPayments(enabled)
    }
}
