/*
 * Tests InvoiceRepository as a reducer that returns effects. send reduces an InvoiceAction into a
 * new AppState plus an effect, runs the effect at once, and feeds any invoice actions it yields
 * back in, so each call leaves state as a finished load. The @Before step seeds a user and a
 * session in the backend and starts from a NotLogged session holding that bearer token. Results
 * are read from Result2 fields of the state and unwrapped by data or httpCode.
 */
package app.news

import app.action.Action
import app.action.AppState
import app.action.InvoiceAction
import app.api.ApiError
import app.charging.BearerToken
import app.charging.FirebaseToken
import app.charging.SessionState
import app.http.DataState
import app.http.NetworkError
import app.http.Result2
import backend.json
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import testing.BackendRule
import testing.runNow
import java.net.URL

class InvoiceRepositoryTest {
    @get:Rule
    val rule = BackendRule()
    private lateinit var state: AppState

    @Before
    fun logIn() {
        rule.backend.table("users")["payer@example.com"] = json("email" to "payer@example.com", "cards" to JsonArray())
        rule.backend.table("sessions")["bearer-1"] = json("id" to "bearer-1", "email" to "payer@example.com")
        // The bearer token here matches the seeded session row, so the backend answers as this
        // user.
        state = AppState("device-1", session = SessionState.NotLogged(BearerToken("bearer-1"), emptyList()), firebaseToken = FirebaseToken(null, false))
    }

    // Reduces the action, runs its effect and feeds the invoice actions back; returns the others.
    private fun send(action: InvoiceAction): List<Action> {
        // rule.http is the client the returned effect uses for its requests.
        val (next, io) = InvoiceRepository.reduceState(rule.http, state, action)
        state = next
        // The recursion ends once an effect yields no InvoiceAction; all other actions are
        // collected and returned.
        return io.runNow().flatMap { if (it is InvoiceAction) send(it) else listOf(it) }
    }

    /**
     * Throws unless the result is a Success with non-null data, so a failed load fails the test
     * right here.
     */
    private fun <V> Result2<ApiError, DataState<V>>.data() = (this as Result2.Success).value.data!!

    /**
     * Unwraps a Failure down to the HTTP status of a bad response; any other failure shape throws
     * ClassCastException.
     */
    private fun Result2<*, *>.httpCode() = (((this as Result2.Failure).error as ApiError.Network).error as NetworkError.BadResponse).code

    @Test
    fun invoicesOfAYearUnpaidAndRefreshedToAnotherYear() {
        send(InvoiceAction.GetUserInvoices(2025))
        assertEquals(listOf("2025000388", "2025000245", "2025000112"), state.invoices.data().map { it.invoiceNumber })
        send(InvoiceAction.GetUserUnpaidInvoices)
        assertEquals(listOf("inv-4", "inv-3"), state.unpaidInvoices.data().map { it.id.id })
        // Refreshing with another year replaces the list instead of adding to it.
        send(InvoiceAction.RefreshUserInvoices(2024))
        assertEquals(listOf("2024000731"), state.invoices.data().map { it.invoiceNumber })
    }

    @Test
    fun detailPdfAndAnUnknownInvoice() {
        send(InvoiceAction.LoadInvoice(InvoiceId("inv-3")))
        assertEquals(InvoiceState.NOTPAID, state.invoiceDetail.getValue(InvoiceId("inv-3")).data().invoiceState)
        send(InvoiceAction.GetInvoice(InvoiceId("inv-9")))
        // An unknown id still gets an entry in invoiceDetail, holding a failure with status 404.
        assertEquals(404, state.invoiceDetail.getValue(InvoiceId("inv-9")).httpCode())
        send(InvoiceAction.GetInvoicePDF(InvoiceId("inv-3"), ReportType.INVOICE))
        // "%PDF-" is the signature every PDF file starts with.
        assertTrue(String(state.pdf.data().readBytes()).startsWith("%PDF-"))
        send(InvoiceAction.ResetInvoicePdf)
        assertEquals(Result2.Idle, state.pdf)
    }

    @Test
    fun paymentOpensAPageAndPaysOnce() {
        send(InvoiceAction.StartPayment(InvoiceId("inv-3")))
        assertTrue(state.startPayment.data().url.startsWith(rule.backend.baseUrl))
        // Paid once the user pays at the gateway's page.
        URL(state.startPayment.data().url).readText()
        // Clears the first result, so the next read belongs to the second request.
        send(InvoiceAction.ResetStartPayment)
        send(InvoiceAction.StartPayment(InvoiceId("inv-3")))
        // A second payment for the invoice that was just paid is refused with 409.
        assertEquals(409, state.startPayment.httpCode())
    }
}
