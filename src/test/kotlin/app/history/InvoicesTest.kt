/*
 * Checks the invoices page of the history tab with invoices seeded for this year and the last. One
 * unpaid and one paid invoice are dated this year, and one paid invoice last year. The default
 * view lists only this year's invoices. Paying at the gateway, accepting the automatic-payments
 * offer and picking a year in the filter dialog are then checked in sequence. The tall screen
 * qualifier lets more rows be laid out at once for texts() and find.
 */
package app.history

import android.view.View
import android.widget.NumberPicker
import app.data.prefs.TabPosition
import app.data.prefs.startMainActivity
import app.http.Result2
import backend.json
import com.google.gson.JsonArray
import common.RecyclerListView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.find
import testing.latest
import testing.logIn
import testing.nextStarted
import testing.start
import testing.texts
import testing.user
import testing.waitUntil
import ui.MainActivity
import java.net.URL
import java.util.Calendar

/** The invoices page of the history tab, against the stand-in's invoices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class InvoicesTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun unpaidInvoicePaysOfferTurnsOnAutomaticPaymentsAndYearFilterShowsThatYear() {
        // The year is taken from the clock, so the seeded numbers and dates follow the current
        // year.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // A card on file, which the automatic-payments offer below relies on.
        rule.user().add("cards", JsonArray().apply { add(json("id" to "card-1", "number" to "4111 11** **** 1111")) })
        invoice("a", "${year}000101", year, 12.5, "NOTPAID")
        invoice("b", "${year}000050", year, 8.0, "PAID")
        invoice("c", "${year - 1}000900", year - 1, 20.0, "PAID")
        logIn()
        // Asks for the main screen on tab 3; the intent this fires is picked up by nextStarted()
        // below.
        app.startMainActivity(3, null, TabPosition(3))
        val main = start<MainActivity>(nextStarted())
        val list = main.findViewById<RecyclerListView>(R.id.invoice_recycler)
        waitUntil { "Invoice ${year}000050" in list.texts() }
        val texts = list.texts()
        // One unpaid invoice gives the singular unpaid label.
        assertTrue(main.getString(R.string.invoice_item_unpaid_one) in texts)
        assertTrue("Invoice ${year}000101" in texts)
        // Last year's invoice is hidden until the year filter picks that year.
        assertFalse("Invoice ${year - 1}000900" in texts)
        // The state line is the state label, a space, then the paid label.
        assertTrue(main.getString(R.string.invoice_state) + " " + main.getString(R.string.invoice_state_paid) in texts)

        // The unpaid invoice is paid at the gateway's page.
        list.find { it.id == R.id.invoice_item_pay }!!.performClick()
        // Every gateway URL starts with this prefix; the session key follows it.
        val gateway = rule.backend.baseUrl + "gateway/payment/"
        waitUntil { shadowOf(app).peekNextStartedActivity()?.dataString?.startsWith(gateway) == true }
        // Reading the page counts as paying at the gateway.
        URL(nextStarted().dataString).readText()

        // The offer of automatic payments turns them on and goes.
        val profile = app.profileState().latest()
        // Accepting the offer must update both the backend user and the profile state.
        list.find { it.id == R.id.invoice_item_activate }!!.performClick()
        // The profile update lands too: each change rebuilds the list, which resets the year picker.
        waitUntil { list.find { it.id == R.id.invoice_item_activate } == null && (profile() as? Result2.Success)?.value?.data?.automaticPayments == true }
        // The flag is stored on the backend user row.
        assertTrue(rule.backend.table("users")["driver@example.com"]!!["paysDirectDebitPayments"].asBoolean)

        list.find { it.id == R.id.invoice_filter_button }!!.performClick()
        // Sets the picker to last year; the filter applies only when OK is clicked.
        main.findViewById<NumberPicker>(R.id.picker_year).value = year - 1
        main.findViewById<View>(R.id.picker_year_ok).performClick()
        waitUntil { "Invoice ${year - 1}000900" in list.texts() }
        // This year's paid invoice drops out once last year is selected.
        assertFalse("Invoice ${year}000050" in list.texts())
    }

    /**
     * Dates the invoice on 15 March of the given year at 12:00, so the year filter puts it in that
     * year. Seconds and milliseconds keep the current time's values.
     */
    private fun invoice(id: String, number: String, year: Int, price: Double, state: String) {
        val created = Calendar.getInstance().apply { set(year, Calendar.MARCH, 15, 12, 0) }.timeInMillis
        rule.backend.table("invoices")[id] = json("id" to id, "createdAt" to created, "invoiceNumber" to number, "price" to price, "invoiceState" to state, "userEmail" to "driver@example.com")
    }
}
