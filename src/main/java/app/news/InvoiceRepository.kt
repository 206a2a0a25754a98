/*
 * Turns invoice and payment actions into new AppState values plus the loaders that talk to the
 * server. Request branches get a token through withUserToken and hand a loader, built from the
 * top-level helpers below, to updateIfNeeded or refreshOrLoad. Those helpers send through the http
 * function the caller supplies and wrap the outcome in a finish action, which reduceState later
 * stores. Invoice lists live in three separate fields (by year, unpaid, home), single invoices in
 * the invoiceDetail map keyed by InvoiceId, and each payment step in a field of its own.
 */
package app.news

import app.action.Action
import app.action.UserAction
import app.action.AppState
import app.action.InvoiceAction
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.charging.BearerToken
import app.charging.withUserToken
import app.http.DataState
import app.http.JsonNode
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.buildJsonBody
import app.http.child
import app.http.getList
import app.http.getLongOrNull
import app.http.getString
import app.http.getStringOrNull
import app.http.noIo
import app.http.singleIo
import app.http.startRefresh
import app.http.toLoadState
import app.http.updateIfNeeded
import app.http.withResult
import app.network.execute
import app.network.executeJson
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.math.BigDecimal
import java.util.Date
import okhttp3.Response

/**
 * Invoices and their payment. Each request action returns the state with its field pending plus
 * the request; each finish action folds the result in. The Reset actions that follow a
 * finish (ResetStartPayment, ResetRememberCard, ResetAutomaticPayments, ResetInvoicePdf,
 * ResetComfortPayment) set the result back to Idle once a screen has handled it.
 */
object InvoiceRepository {
    /**
     * The http function is only passed on: every request here is made inside a block given to
     * singleIo, none in reduceState itself, so each branch just returns the new state with its
     * loader.
     */
    fun reduceState(http: (Request) -> Result<NetworkError, Response>, state: AppState, msg: InvoiceAction): Pair<AppState, Loader<Action>> = when (msg) {
        is InvoiceAction.GetUserInvoices -> state.withUserToken { token ->
            val (invoices, io) = state.invoices.updateIfNeeded(loader = fetchInvoices(token, http, invoicesPath(msg.year), InvoiceAction::UserInvoicesFinish))
            // Only the invoices field changes; io is whatever loader updateIfNeeded hands back,
            // passed on unchanged.
            state.copy(invoices = invoices) to io
        }
        is InvoiceAction.UserInvoicesFinish -> state.copy(invoices = msg.result.toLoadState()) to noIo()
        is InvoiceAction.RefreshUserInvoices -> state.withUserToken { token ->
            val (invoices, io) = state.invoices.refreshOrLoad(
                fetchInvoices(token, http, invoicesPath(msg.year), InvoiceAction::RefreshUserInvoicesFinish),
                fetchInvoices(token, http, invoicesPath(msg.year), InvoiceAction::UserInvoicesFinish))
            // The two loaders differ only in their finish action: a refresh of already loaded data
            // ends in RefreshUserInvoicesFinish, anything else in UserInvoicesFinish.
            state.copy(invoices = invoices) to io
        }
        is InvoiceAction.RefreshUserInvoicesFinish -> state.copy(invoices = state.invoices.withResult(result = msg.result)) to noIo()

        is InvoiceAction.GetUserUnpaidInvoices -> state.withUserToken { token ->
            val (unpaid, io) = state.unpaidInvoices.updateIfNeeded(loader = fetchInvoices(token, http, "v4.3/invoices/unpaid", InvoiceAction::UserUnpaidInvoicesFinish))
            // Unpaid invoices use a fixed path with no year and a field of their own, so loading
            // them leaves the yearly list untouched.
            state.copy(unpaidInvoices = unpaid) to io
        }
        is InvoiceAction.UserUnpaidInvoicesFinish -> state.copy(unpaidInvoices = msg.result.toLoadState()) to noIo()
        is InvoiceAction.RefreshUserUnpaidInvoices -> state.withUserToken { token ->
            val (unpaid, io) = state.unpaidInvoices.refreshOrLoad(
                fetchInvoices(token, http, "v4.3/invoices/unpaid", InvoiceAction::RefreshUserUnpaidInvoicesFinish),
                fetchInvoices(token, http, "v4.3/invoices/unpaid", InvoiceAction::UserUnpaidInvoicesFinish))
            // Same split as the yearly refresh: the Refresh finish when unpaid data is a Success,
            // the plain finish otherwise.
            state.copy(unpaidInvoices = unpaid) to io
        }
        is InvoiceAction.RefreshUserUnpaidInvoicesFinish -> state.copy(unpaidInvoices = state.unpaidInvoices.withResult(result = msg.result)) to noIo()

        // The home screen shows the newest invoices of any year.
        is InvoiceAction.LoadUserHomeInvoices -> state.withUserToken { token ->
            val (home, io) = state.homeInvoices.updateIfNeeded(loader = fetchInvoices(token, http, invoicesPath(null), InvoiceAction::UserHomeInvoicesFinish))
            // The home list shares the yearly list's endpoint but is stored in homeInvoices, so
            // the two lists don't overwrite each other.
            state.copy(homeInvoices = home) to io
        }
        is InvoiceAction.UserHomeInvoicesFinish -> state.copy(homeInvoices = msg.result.toLoadState()) to noIo()
        is InvoiceAction.RefreshUserHomeInvoices -> state.withUserToken { token ->
            val (home, io) = state.homeInvoices.refreshOrLoad(
                fetchInvoices(token, http, invoicesPath(null), InvoiceAction::RefreshUserHomeInvoicesFinish),
                fetchInvoices(token, http, invoicesPath(null), InvoiceAction::UserHomeInvoicesFinish))
            state.copy(homeInvoices = home) to io
        }
        is InvoiceAction.RefreshUserHomeInvoicesFinish -> state.copy(homeInvoices = state.homeInvoices.withResult(result = msg.result)) to noIo()

        is InvoiceAction.GetInvoice -> state.withUserToken { token ->
            val (detail, io) = (state.invoiceDetail[msg.id] ?: Result2.Idle).updateIfNeeded(loader = fetchInvoice(token, http, msg.id, InvoiceAction::GetInvoiceFinish))
            // An id never requested yet starts from Result2.Idle; adding the pair with + builds a
            // new map that replaces only this id's entry and keeps every other invoice's detail.
            state.copy(invoiceDetail = state.invoiceDetail + (msg.id to detail)) to io
        }
        is InvoiceAction.GetInvoiceFinish -> state.copy(invoiceDetail = state.invoiceDetail + (msg.id to msg.result.toLoadState())) to noIo()
        is InvoiceAction.RefreshInvoice -> state.withUserToken { token ->
            val (detail, io) = (state.invoiceDetail[msg.id] ?: Result2.Idle).refreshOrLoad(
                fetchInvoice(token, http, msg.id, InvoiceAction::RefreshInvoiceFinish),
                fetchInvoice(token, http, msg.id, InvoiceAction::GetInvoiceFinish))
            // refreshOrLoad sees only this id's entry, so only that invoice's detail changes.
            state.copy(invoiceDetail = state.invoiceDetail + (msg.id to detail)) to io
        }
        is InvoiceAction.RefreshInvoiceFinish -> {
            // The finish carries the id because fetchInvoice passes it to message, which is how
            // the result finds its map entry.
            val detail = (state.invoiceDetail[msg.id] ?: Result2.Idle).withResult(result = msg.result)
            state.copy(invoiceDetail = state.invoiceDetail + (msg.id to detail)) to noIo()
        }

        is InvoiceAction.GetInvoicePDF -> state.withUserToken { token ->
            val (pdf, io) = state.pdf.updateIfNeeded(loader = singleIo { InvoiceAction.GetInvoicePDFFinished(fetchPdf(token, http, msg.invoiceId, msg.reportType)) })
            // state.pdf is one field, not keyed by invoiceId, so it holds the outcome of one PDF
            // request at a time; fetchPdf's Result goes straight into GetInvoicePDFFinished.
            state.copy(pdf = pdf) to io
        }
        is InvoiceAction.GetInvoicePDFFinished -> state.copy(pdf = msg.result.toLoadState()) to noIo()
        is InvoiceAction.ResetInvoicePdf -> state.copy(pdf = Result2.Idle) to noIo()

        is InvoiceAction.StartPayment -> state.withUserToken { token ->
            val (payment, io) = state.startPayment.updateIfNeeded(loader = singleIo { InvoiceAction.StartPaymentFinished(payInvoice(token, http, msg.id, msg.rememberCard, ::PaymentStart)) })
            // payInvoice gets ::PaymentStart as its page function, so the answer's url becomes a
            // PaymentStart; msg.rememberCard goes into the request body.
            state.copy(startPayment = payment) to io
        }
        is InvoiceAction.StartPaymentFinished -> state.copy(startPayment = msg.result.toLoadState()) to noIo()
        is InvoiceAction.ResetStartPayment -> state.copy(startPayment = Result2.Idle) to noIo()

        is InvoiceAction.InitComfortPayment -> state.withUserToken { token ->
            val (payment, io) = state.initComfortPayment.updateIfNeeded(loader = singleIo { InvoiceAction.InitComfortPaymentFinish(payInvoice(token, http, msg.id, false, ::ComfortPaymentState)) })
            // Same endpoint as StartPayment, but rememberCard is always false here and the url is
            // wrapped in ComfortPaymentState instead.
            state.copy(initComfortPayment = payment) to io
        }
        is InvoiceAction.InitComfortPaymentFinish -> state.copy(initComfortPayment = msg.result.toLoadState()) to noIo()
        is InvoiceAction.ResetComfortPayment -> state.copy(initComfortPayment = Result2.Idle) to noIo()

        // Remembering answers with the card gateway's page; forgetting removes the card. The
        // profile holds the cards, so it is refreshed after either.
        is InvoiceAction.RememberCard -> state.withUserToken { token ->
            val (remember, io) = state.rememberCard.updateIfNeeded(loader = singleIo { InvoiceAction.RememberCardFinished(rememberCard(token, http, msg.remember)) })
            // msg.remember goes into the request body; the parsed RememberedState is stored once
            // RememberCardFinished arrives.
            state.copy(rememberCard = remember) to io
        }
        is InvoiceAction.RememberCardFinished -> state.copy(rememberCard = msg.result.toLoadState()) to refreshProfileAfter(msg.result)
        is InvoiceAction.ResetRememberCard -> state.copy(rememberCard = Result2.Idle) to noIo()

        is InvoiceAction.AutomaticPayments -> state.withUserToken { token ->
            val (automatic, io) = state.automaticPayments.updateIfNeeded(loader = singleIo { InvoiceAction.AutomaticPaymentsFinish(setAutomaticPayments(token, http, msg.enabled)) })
            // Like RememberCardFinished, this finish returns refreshProfileAfter(result) instead
            // of noIo, so a success is followed by a profile update.
            state.copy(automaticPayments = automatic) to io
        }
        is InvoiceAction.AutomaticPaymentsFinish -> state.copy(automaticPayments = msg.result.toLoadState()) to refreshProfileAfter(msg.result)
        is InvoiceAction.ResetAutomaticPayments -> state.copy(automaticPayments = Result2.Idle) to noIo()
    }

    // A refresh keeps loaded data on screen while it runs; anything else loads afresh, so a failed
    // load can be retried by a refresh.
    private fun <V> Result2<ApiError, DataState<V>>.refreshOrLoad(refresh: Loader<Action>, load: Loader<Action>) =
        if (this is Result2.Success) startRefresh(refresh) else updateIfNeeded(loader = load)

    /**
     * Only a Result.Value leads to UserAction.UpdateProfile; on a Failure noIo is returned and the
     * profile is left as it was.
     */
    private fun refreshProfileAfter(result: Result<ApiError, *>): Loader<Action> =
        if (result is Result.Value) singleIo { UserAction.UpdateProfile } else noIo()
}

// Without a year, the invoices of every year.
private fun invoicesPath(year: Int?) = "v4.3/invoices" + (year?.let { "?year=$it" } ?: "")

/**
 * The answer must hold an invoices list, and each element goes through parseInvoice inside
 * executeJson's parse block, so one invoice that fails to parse turns the whole list into an
 * ApiError.Parsing failure. message lets one fetch serve both the load and the refresh finish.
 */
fun fetchInvoices(token: BearerToken, http: (Request) -> Result<NetworkError, Response>, path: String, message: (Result<ApiError, List<Invoice>>) -> Action): Loader<Action> = singleIo {
    message(executeJson(Request.GetRequest(apiUrl(path), authHeaders(token)), http) { json -> json.child("invoices").getList().map(::parseInvoice) })
}

/**
 * id is handed back to message with the result, since the invoiceDetail map needs it to place the
 * answer.
 */
fun fetchInvoice(token: BearerToken, http: (Request) -> Result<NetworkError, Response>, id: InvoiceId, message: (InvoiceId, Result<ApiError, Invoice>) -> Action): Loader<Action> = singleIo {
    message(id, executeJson(Request.GetRequest(apiUrl("v4.3/invoices/${id.id}"), authHeaders(token)), http, ::parseInvoice))
}

/**
 * The PDF's bytes are read before the answer is closed, so the stream needs no connection.
 */
fun fetchPdf(token: BearerToken, http: (Request) -> Result<NetworkError, Response>, id: InvoiceId, type: ReportType): Result<ApiError, InputStream> =
    when (val result = http(Request.GetRequest(apiUrl("v4.3/invoices/${id.id}/pdf?type=$type"), authHeaders(token)))) {
        is Result.Value -> Result.Value(result.value.use { ByteArrayInputStream(it.body?.bytes() ?: byteArrayOf()) })
        is Result.Failure -> Result.Failure(ApiError.Network(result.value))
    }

/**
 * Starts the payment of an invoice; the answer is the payment gateway's page.
 */
fun <T> payInvoice(token: BearerToken, http: (Request) -> Result<NetworkError, Response>, id: InvoiceId, rememberCard: Boolean, page: (String) -> T): Result<ApiError, T> {
    // The body holds the single rememberCard flag; InitComfortPayment always sends false.
    val body = buildJsonBody { "rememberCard" put rememberCard }
    // The JSON answer is reduced to its url field, which page turns into the caller's type; an
    // exception while reading it becomes ApiError.Parsing inside executeJson.
    return executeJson(Request.PostRequest(apiUrl("v4.3/invoices/${id.id}/payment"), authHeaders(token), body), http) { page(it.child("url").getString()) }
}

fun rememberCard(token: BearerToken, http: (Request) -> Result<NetworkError, Response>, remember: Boolean): Result<ApiError, RememberedState> {
    val body = buildJsonBody { "remember" put remember }
    // An answer with a url gives Remembered with that page; when getStringOrNull gives null, the
    // result is Forgotten whatever remember was.
    return executeJson(Request.PostRequest(apiUrl("v4.3/payment/card"), authHeaders(token), body), http) { json ->
        json.child("url").getStringOrNull()?.let { RememberedState.Remembered(it) } ?: RememberedState.Forgotten
    }
}

/**
 * execute closes the answer unread, so only success or the ApiError reaches the caller; the flag
 * travels in the body of a PUT.
 */
fun setAutomaticPayments(token: BearerToken, http: (Request) -> Result<NetworkError, Response>, enabled: Boolean): Result<ApiError, Unit> =
    execute(Request.PutRequest(apiUrl("v4.3/payment/automatic"), authHeaders(token), buildJsonBody { "enabled" put enabled }), http)

/**
 * createdAt is in epoch milliseconds; an unknown state fails the parse.
 */
fun parseInvoice(json: JsonNode): Invoice = Invoice(
    id = InvoiceId(json.child("id").getString()),
    createdAt = json.child("createdAt").getLongOrNull()?.let { Date(it) },
    invoiceNumber = json.child("invoiceNumber").getString(),
    price = BigDecimal(json.child("price").getString()),
    invoiceState = InvoiceState.valueOf(json.child("invoiceState").getString())
)
