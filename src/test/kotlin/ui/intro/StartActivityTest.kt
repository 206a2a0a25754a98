/*
 * Robolectric tests of StartActivity's routing: the first run, later runs decided by the
 * WALKTHROUGH preference and the session, and the deeplinks. open() starts the launcher with an
 * optional link and returns the intents it started, oldest first; since started() drains the
 * queue, each call sees only its own starts and must start at least one. Where a deeplink opens a
 * screen over the main screen, the result is taken apart into the intent underneath and the intent
 * on top. For invoice and remember-card links the target also depends on the LastPayment saved in
 * the default preferences.
 */
package ui.intro

import android.content.Intent
import android.net.Uri
import app.charging.saveLastPayment
import app.news.LastPayment
import app.news.Screen
import app.ui2.getDefaultPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.BackendRule
import testing.app
import testing.logIn
import testing.start
import testing.user

/** The launcher's routing: first run, later runs by session, and the deeplinks. */
@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun firstRunOpensWelcomeWithTheWalkthroughOnTop() {
        start<StartActivity>()
        // The first run starts Welcome and then Walkthrough over it; the second start shows only
        // Welcome, so the walkthrough isn't repeated.
        assertEquals(listOf("WelcomeActivity", "WalkthroughActivity"), started().map { it.component!!.shortClassName.substringAfterLast('.') })
        start<StartActivity>()
        assertEquals(listOf("WelcomeActivity"), started().map { it.component!!.shortClassName.substringAfterLast('.') })
    }

    @Test
    fun laterRunsGoByTheSession() {
        app.getDefaultPreferences().edit().putBoolean("WALKTHROUGH", false).commit()
        // With no session, even a charging link only reaches Welcome.
        assertEquals(listOf("ui.intro.WelcomeActivity"), open("sk.zse.drive://charging/evse/E1/connector/C1").map { it.component!!.className })
        rule.user()
        logIn()
        // A null link is the launcher icon: with a logged user it opens MainActivity alone.
        assertEquals(listOf("ui.MainActivity"), open(null).map { it.component!!.className })
    }

    @Test
    fun deeplinksOpenTheirScreensOverTheMainScreen() {
        // the manifest declares the scheme and hosts, so the system hands such links to the launcher
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sk.zse.drive://payment?result=true")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves the browsable link through the package manager, which shows that the manifest
        // routes it to StartActivity.
        assertEquals(StartActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        app.getDefaultPreferences().edit().putBoolean("WALKTHROUGH", false).commit()
        rule.user()
        logIn()

        val (main, manual) = open("sk.zse.drive://charging/evse/SK*EVC*E0001/connector/2")
        assertEquals("ui.MainActivity", main.component!!.className)
        // The charging link's path segments after "evse" and "connector" become the EVSA_ID and
        // CONNECTOR_ID extras as they stand.
        assertEquals(listOf("SK*EVC*E0001", "2"), listOf(manual.getStringExtra("EVSA_ID"), manual.getStringExtra("CONNECTOR_ID")))

        val (onTab, result) = open("sk.zse.drive://payment?result=true&amp;evseID=E1&amp;connectorID=1&amp;carID=c1")
        // The payment link opens the main screen at position 2 with TransactionResultActivity over
        // it, carrying the result flag and the ids as JSON.
        assertEquals(2, onTab.getIntExtra("SCROLL_TO_POSITION", -1))
        assertEquals("app.ui.charging.TransactionResultActivity", result.component!!.className)
        assertEquals(true, result.getBooleanExtra("TRANSACTION_RESULT", false))
        assertEquals("""{"evseId":{"id":"E1"},"connectorId":{"id":"1"},"carId":{"id":"c1"}}""", result.getStringExtra("TRANSACTION_RESULT_DATA"))

        // With INVOICES_LIST saved, an invoice link opens only the main screen at position 3 with
        // its extras keyed by class names; with INVOICE_DETAIL saved, a second intent carries the
        // invoice id as JSON.
        app.getDefaultPreferences().saveLastPayment(LastPayment(Screen.INVOICES_LIST, null))
        val list = open("sk.zse.drive://invoice?result=false&invoiceID=i7").single()
        assertEquals(listOf(3, """{"tab":3}""", "false"), listOf(list.getIntExtra("SCROLL_TO_POSITION", -1), list.getStringExtra("app.data.prefs.TabPosition"), list.getStringExtra("java.lang.Boolean")))
        app.getDefaultPreferences().saveLastPayment(LastPayment(Screen.INVOICE_DETAIL, null))
        assertEquals("""{"id":"i7"}""", open("sk.zse.drive://invoice?result=true&invoiceID=i7")[1].getStringExtra("app.news.InvoiceId"))
        // an invoice link without its id falls back to the main screen
        assertEquals(listOf("ui.MainActivity"), open("sk.zse.drive://invoice?result=true").map { it.component!!.className })

        app.getDefaultPreferences().saveLastPayment(LastPayment(Screen.REMEMBER_CARD, null))
        // so does one whose payment no invoice screen started
        assertEquals(listOf("ui.MainActivity"), open("sk.zse.drive://invoice?result=true&invoiceID=i7").map { it.component!!.className })
        // The remember-card link opens the main screen at position 4 with RememberedCardActivity
        // over it, and passes the result as the string "true".
        val (cardTab, card) = open("sk.zse.drive://remember-card?result=true")
        assertEquals(4, cardTab.getIntExtra("SCROLL_TO_POSITION", -1))
        assertEquals(listOf("app.ui.profile.RememberedCardActivity", "true"), listOf(card.component!!.className, card.getStringExtra("java.lang.Boolean")))
        // With AUTOMATIC_PAYMENT saved, the same link opens AutomaticPaymentsActivity on top
        // instead.
        app.getDefaultPreferences().saveLastPayment(LastPayment(Screen.AUTOMATIC_PAYMENT, null))
        assertEquals("app.ui.profile.AutomaticPaymentsActivity", open("sk.zse.drive://remember-card?result=false")[1].component!!.className)
    }

    /** Starts the launcher as a link (or the launcher icon) does, and returns what it started, in order. */
    private fun open(link: String?): List<Intent> {
        // A link sets both the data and ACTION_VIEW; without one the intent stays a plain explicit
        // start, as from the launcher icon.
        start<StartActivity>(Intent(app, StartActivity::class.java).apply { link?.let { data = Uri.parse(it); action = Intent.ACTION_VIEW } })
        return started()
    }
}
