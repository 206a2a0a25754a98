/*
 * Drives the invoice detail screen with Robolectric against the backend held by the rule. Before
 * each test, one unpaid invoice "a" is seeded. Each test logs in and opens InvoiceDetailActivity
 * with the intent from detail(). That intent carries the invoice id and, optionally, a payment
 * result, each as JSON under a class name key. The Compose screen is read and tapped through
 * composeTexts, composeClick and composeToggle. Dialogs are reached through dialog(), so a wait
 * keeps polling while no dialog is shown. The steps in the first test must run in order: consent,
 * then remember-card, then the gateway page, then the PDF, because each step is only offered after
 * the one before it.
 */
package app.history

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import app.base.gson
import app.http.Result2
import app.news.InvoiceId
import app.ui.history.InvoiceDetailActivity
import app.ui2.getDefaultPreferences
import app.charging.saveLastPayment
import app.news.LastPayment
import app.news.Screen
import app.profile.settle
import app.profile.started
import com.google.gson.JsonArray
import backend.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.latest
import testing.logIn
import testing.nextStarted
import testing.shownDialog
import testing.start
import testing.user
import testing.waitUntil
import ui.MainActivity
import ui.intro.StartActivity
import java.net.URL

/** The invoice detail (Compose), against the stand-in's invoices and payments. */
@RunWith(RobolectricTestRunner::class)
class InvoiceDetailTest {
    /**
     * The tests read and write the backend's tables directly, as mutable maps keyed by id.
     */
    @get:Rule val rule = BackendRule()
    private val user by lazy { rule.user() }

    /**
     * Runs before each test. Privacy is seen but not approved, which is why the first tap on pay
     * shows the consent dialog.
     */
    @Before
    fun unpaidInvoice() {
        app.getDefaultPreferences().edit().putBoolean("WALKTHROUGH", false).apply()
        user.add("privacy", json("version" to 1, "seen" to true, "approved" to false))
        // The invoice is created now with price 12.5. The screen shows this as the title "Invoice
        // 2026000101" and a pay button ending in " 12.50 €".
        rule.backend.table("invoices")["a"] = json("id" to "a", "createdAt" to System.currentTimeMillis(), "invoiceNumber" to "2026000101", "price" to 12.5, "invoiceState" to "NOTPAID", "userEmail" to "driver@example.com")
    }

    @Test
    fun paidAfterPrivacyAndRememberCardThenTheInvoiceIsDownloaded() {
        logIn()
        // The main screen creates the invoices page at start, which then stays behind the detail.
        start<MainActivity>(Intent(app, MainActivity::class.java))
        // With a null payment result, the screen only loads and shows the invoice, with no result
        // dialog.
        val screen = start<InvoiceDetailActivity>(detail(null))
        val view = screen.window.decorView
        waitUntil { "Invoice 2026000101" in view.composeTexts() }
        assertTrue(screen.getString(R.string.invoice_state_not_paid) in view.composeTexts())

        // The price 12.5 is shown with two decimals and a euro sign after the pay label.
        val pay = screen.getString(R.string.invoice_pay) + " 12.50 €"
        view.composeClick(pay)
        // The first tap stops at the consent dialog, because the seeded privacy entry is not
        // approved.
        waitUntil { screen.getString(R.string.gdpr_modal_title) in dialog().composeTexts() }
        dialog().composeClick(screen.getString(R.string.gdpr_modal_agree))
        // The reader is taken after the agree tap. The second tap must wait until the profile
        // state shows approval, or it would stop at consent again.
        val profile = app.userProfile().latest()
        waitUntil { (profile() as? Result2.Success)?.value?.data?.privacy?.approved == true }
        // This user has no cards, so past consent the screen offers to remember one.
        view.composeClick(pay)
        waitUntil { screen.getString(R.string.invoice_detail_remember_card) in dialog().composeTexts() }
        // Turns the remember-card switch on. This is the reason a card appears once the gateway
        // page is read.
        dialog().composeToggle()
        dialog().composeClick(screen.getString(R.string.invoice_detail_continue_to_payment))
        // One tap opens the gateway's page once; until the user pays there, the invoice stays unpaid and no card is saved.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Lets pending starts finish before started() is read. single() then fails if the gateway
        // was opened zero times or more than once.
        settle()
        val gateway = started().single { it.action == Intent.ACTION_VIEW }.dataString!!
        // Exactly one gateway session exists, and the opened URL is the base URL plus
        // "gateway/payment/" plus its key.
        assertEquals(rule.backend.baseUrl + "gateway/payment/" + rule.backend.table("gateway").keys.single(), gateway)
        // Opening the page alone changes nothing: the invoice is still NOTPAID and no card is
        // stored.
        assertEquals(listOf("NOTPAID", 0), listOf(rule.backend.table("invoices")["a"]!!["invoiceState"].asString, user["cards"].asJsonArray.size()))
        // Reading the gateway page counts as paying there, and the remembered card is then stored
        // on the user.
        URL(gateway).readText()
        assertEquals(1, user["cards"].asJsonArray.size())

        view.composeClick(screen.getString(R.string.invoice_detail_pdf))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = nextStarted()
        assertEquals("application/pdf", opened.type)
        // Exactly one row is inserted into the downloads. Its name is the localized file name,
        // then "_", then the invoice number, then ".pdf".
        val saved = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals(screen.getString(R.string.invoice_file_name) + "_2026000101.pdf", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        // ISO_8859_1 maps each byte to one char, so the "%PDF" header check compares raw bytes.
        assertTrue(app.contentResolver.openInputStream(opened.data!!)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }.startsWith("%PDF"))

        // The payment result shows the invoice as paid.
        val paid = start<InvoiceDetailActivity>(detail(true)).window.decorView
        // detail(true) passes a successful payment result, and the screen then labels the invoice
        // paid.
        waitUntil { screen.getString(R.string.invoice_state_paid) in paid.composeTexts() }
    }

    @Test
    fun paymentDeeplinkShowsTheResultWhoseSwitchTurnsOnAutomaticPayments() {
        // A card is on file before login, so the result dialog can offer automatic payments.
        user.add("cards", JsonArray().apply { add(json("id" to "card-1", "number" to "4111 11** **** 1111")) })
        logIn()
        // Records invoice detail of "a" as the screen the payment started from, before the
        // deeplink arrives.
        app.getDefaultPreferences().saveLastPayment(LastPayment(Screen.INVOICE_DETAIL, InvoiceId("a")))
        // The deeplink reports a successful result for invoice "a".
        start<StartActivity>(Intent(app, StartActivity::class.java).setData(Uri.parse("app://invoice?result=true&invoiceID=a")))
        val started = mutableListOf<Intent>()
        val isDetail = { intent: Intent -> intent.component?.className == InvoiceDetailActivity::class.java.name }
        // Each poll drains every started intent into the list, because StartActivity may start
        // other screens first. The wait ends once any of them is the detail.
        waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started).any(isDetail) }
        // Starts the last detail intent StartActivity issued, which carries the deeplink's result.
        val paid = start<InvoiceDetailActivity>(started.last(isDetail))
        waitUntil { paid.getString(R.string.payment_payment_succesfull_title) in dialog().composeTexts() }
        // Turning the dialog's switch on must reach the backend as paysDirectDebitPayments = true.
        dialog().composeToggle()
        waitUntil { user["paysDirectDebitPayments"]?.asBoolean == true }

        // A false result shows the unsuccessful dialog instead.
        val failed = start<InvoiceDetailActivity>(detail(false))
        waitUntil { failed.getString(R.string.payment_unsuccessful_title) in dialog().composeTexts() }
    }

    @Test
    fun aFailedLoadRetries() {
        logIn()
        // An invoice the backend doesn't know yet.
        val screen = start<InvoiceDetailActivity>(detail(null).putExtra(InvoiceId::class.java.name, gson.toJson(InvoiceId("b"))))
        val view = screen.window.decorView
        // The retry button shows its label in upper case, so the text is matched that way.
        val retry = screen.getString(R.string.try_again).uppercase()
        // Invoice "b" is not in the table yet, so the load fails and offers a retry.
        waitUntil { retry in view.composeTexts() }
        rule.backend.table("invoices")["b"] = json("id" to "b", "createdAt" to System.currentTimeMillis(), "invoiceNumber" to "2026000102", "price" to 3.0, "invoiceState" to "PAID", "userEmail" to "driver@example.com")
        // The invoice now exists, so the retry loads it and shows its number.
        view.composeClick(retry)
        waitUntil { "Invoice 2026000102" in view.composeTexts() }
    }

    /** The intent the invoice list and the payment deeplink open the detail with. */
    private fun detail(paid: Boolean?) = Intent(app, InvoiceDetailActivity::class.java)
        .putExtra(InvoiceId::class.java.name, gson.toJson(InvoiceId("a")))
        .apply { if (paid != null) putExtra(Boolean::class.javaObjectType.name, gson.toJson(paid)) }

    /**
     * With no dialog shown, an empty View is returned, so the text checks read nothing and
     * waitUntil keeps polling rather than hitting a null.
     */
    private fun dialog(): View = shownDialog()?.window?.decorView ?: View(app)
}
