// Stand-in backend (see Backend.kt): the user's invoices, their PDF and payment, the remembered card
// and automatic payments. Table "invoices" by id: {id, createdAt (epoch ms), invoiceNumber, price,
// invoiceState: PAID | NOTPAID | PROCESSING, userEmail}. The payment gateway is not rebuilt: starting a
// payment or a card registration only answers with the URL of a gateway page of this backend, and keeps
// the order in table "gateway" by id: {id, email, invoiceId (none for a card), rememberCard}. Until that
// page is called (the user paying there: only a test's or a run's own call), the invoice stays unpaid
// and no card is saved; then the invoice is paid and, when asked, the card remembered.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneOffset

fun Backend.invoiceRoutes() {
    fun Call.invoices(email: String) = backend.table("invoices").values
        .filter { it.get("userEmail")?.asString == email }.sortedByDescending { it.get("createdAt").asLong }

    // Without a year, the invoices of every year, newest first.
    route("GET", "v4.3/invoices") {
        val user = user ?: return@route error(401, "Not logged in")
        val year = query["year"]?.toInt()
        ok(json("invoices" to invoices(user.get("email").asString).filter {
            year == null || Instant.ofEpochMilli(it.get("createdAt").asLong).atZone(ZoneOffset.UTC).year == year
        }))
    }
    route("GET", "v4.3/invoices/unpaid") {
        val user = user ?: return@route error(401, "Not logged in")
        ok(json("invoices" to invoices(user.get("email").asString).filter { it.get("invoiceState").asString != "PAID" }))
    }
    route("GET", "v4.3/invoices/{id}") {
        val user = user ?: return@route error(401, "Not logged in")
        ok(invoices(user.get("email").asString).firstOrNull { it.get("id").asString == params["id"] } ?: return@route error(404, "No such invoice"))
    }
    route("GET", "v4.3/invoices/{id}/pdf") {
        val user = user ?: return@route error(401, "Not logged in")
        val invoice = invoices(user.get("email").asString).firstOrNull { it.get("id").asString == params["id"] } ?: return@route error(404, "No such invoice")
        val title = if (query["type"] == "DETAILED_REPORT") "Detailed report" else "Invoice"
        Reply(200, null, "application/pdf", pdfOf("$title ${invoice.get("invoiceNumber").asString}: ${invoice.get("price").asString} EUR"))
    }
    // Only an unpaid invoice can be paid; one paid or in payment answers 409.
    route("POST", "v4.3/invoices/{id}/payment") {
        val user = user ?: return@route error(401, "Not logged in")
        val invoice = invoices(user.get("email").asString).firstOrNull { it.get("id").asString == params["id"] } ?: return@route error(404, "No such invoice")
        if (invoice.get("invoiceState").asString != "NOTPAID") return@route error(409, "Invoice paid or in payment")
        gatewayOrder("payment", user, params["id"], body.get("rememberCard")?.asBoolean == true)
    }
    // Remembering a card answers with the card gateway's page; forgetting removes the cards and
    // with them the automatic payments.
    route("POST", "v4.3/payment/card") {
        val user = user ?: return@route error(401, "Not logged in")
        if (body.get("remember")?.asBoolean == true) {
            gatewayOrder("card", user, null, true)
        } else {
            user.add("cards", JsonArray())
            user.addProperty("paysDirectDebitPayments", false)
            ok()
        }
    }
    // Automatic payments need a remembered card.
    route("PUT", "v4.3/payment/automatic") {
        val user = user ?: return@route error(401, "Not logged in")
        val enabled = body.get("enabled")?.asBoolean ?: return@route error(400, "No enabled")
        if (enabled && (user.get("cards")?.asJsonArray?.size() ?: 0) == 0) return@route error(409, "No card to pay with")
        user.addProperty("paysDirectDebitPayments", enabled)
        ok()
    }
    // A gateway page does its order once: the invoice is paid and, when asked, the card remembered.
    route("GET", "gateway/{page}/{id}") {
        val order = backend.table("gateway").remove(params["id"]) ?: return@route error(404, "No such payment")
        order.get("invoiceId")?.let { backend.table("invoices")[it.asString]?.addProperty("invoiceState", "PAID") }
        if (order.get("rememberCard").asBoolean) backend.table("users")[order.get("email").asString]?.addRememberedCard()
        if (params["page"] == "card") gatewayPage("Card saved", "Your card is saved for payments. You can go back to the app.")
        else gatewayPage("Payment done", "Invoice ${order.get("invoiceId").asString} is paid. You can go back to the app.")
    }
}

// Keeps the order until its gateway page is called, and answers with that page's URL.
private fun Call.gatewayOrder(page: String, user: JsonObject, invoiceId: String?, rememberCard: Boolean): Reply {
    val id = backend.newId()
    backend.table("gateway")[id] = json("id" to id, "email" to user.get("email").asString, "invoiceId" to invoiceId, "rememberCard" to rememberCard)
    return ok(json("url" to backend.baseUrl + "gateway/$page/" + id))
}

private fun JsonObject.addRememberedCard() {
    val cards = get("cards")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add("cards", it) }
    cards.add(json("id" to "card-${cards.size() + 1}", "number" to "**** **** **** 1111"))
}

private fun gatewayPage(title: String, text: String) =
    Reply(200, null, "text/html; charset=utf-8", "<html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>".toByteArray())

// A one-page PDF with one line of text (no parentheses or backslashes in it).
internal fun pdfOf(text: String): ByteArray {
    val content = "BT /F1 18 Tf 72 760 Td ($text) Tj ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, obj -> out.length.also { out.append("${i + 1} 0 obj\n$obj\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
