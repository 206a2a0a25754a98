package app.action

import app.news.InvoiceId

/**
 * The names the home screen sends invoice actions under.
 */
object InvoiceMsg {
    val LoadUserHomeInvoices = InvoiceAction.LoadUserHomeInvoices
    val Refresh = InvoiceAction.RefreshUserHomeInvoices
    val ResetAutomaticPayments = InvoiceAction.ResetAutomaticPayments
    val ResetComfortPayment = InvoiceAction.ResetComfortPayment
    fun InitComfortPayment(id: InvoiceId) = InvoiceAction.InitComfortPayment(id)
}

/**
 * The user's payment methods (cards, automatic payments) come with the profile.
 */
object PaymentMsg {
    val StartPaymentMethod: Action = UserAction.GetProfile
}
