/*
 * Shows a read-only profile screen for a user passed as JSON in the hosting activity's intent
 * under the key "USER_INFO", and closes the activity when no user can be read from it.
 * openBasicInfo writes that extra with the same gson instance, so the key and User's JSON shape
 * must stay in step between the two functions. bindBasicInfo fills section headers and labeled
 * rows by looking up each row's outer id and then its item_value and item_label children. The
 * toolbar's edit item hands the parsed user to the registration editor. Which rows are visible is
 * decided only at the end, from the user's name fields and invoice method.
 */
package premium

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.AppHelpers
import app.charging.DeliveryMethod
import app.charging.User
import app.http.setToolbar
import app.http.whenAttached
import app.registration.openEditRegistration
import app.ui2.activity
import app.ui2.finish
import app.ui2.getString
import extensions.gone
import app.ui2.goneIf
import app.ui2.stringExtra
import app.ui2.visible
import app.ui2.visibleIf
import sk.zse.drive.R
import ui.profile.BasicInfoActivity
import sk.zse.drive.R.id as ViewIds

/** The binder of BasicInfoActivity. */
fun View.basicInfo() = bindBasicInfo()

/**
 * All binding happens inside the whenAttached block, and every row is filled by first finding its
 * container and then the shared child ids inside it.
 */
fun View.bindBasicInfo() {
    whenAttached {
        // The user comes as JSON in the intent; a payload that cannot be read counts as missing
        val userInfo: User? = try {
            AppHelpers.gson.fromJson(stringExtra("USER_INFO", ""), User::class.java)
        } catch (e: Throwable) {
            null
        }
        // A null user skips all binding and ends in activity.finish() below.
        if (userInfo != null) {
            // USER INFO
            setToolbar(findViewById<Toolbar>(ViewIds.profile_basic_toolbar))
            findViewById<Toolbar>(ViewIds.profile_basic_toolbar).apply {
                // The menu is cleared before inflating, so running the binder again on the same
                // toolbar does not add the basic_info items twice.
                menu.clear()
                inflateMenu(R.menu.basic_info)
                // The listener returns true for every item, so clicks on items other than
                // profile_edit are consumed and do nothing.
                setOnMenuItemClickListener {
                    when {
                        it.itemId == R.id.profile_edit -> {
                            // The user already parsed here is passed on as-is, and finish is
                            // called only after the editor has been opened.
                            this@bindBasicInfo.openEditRegistration(userInfo)
                            this@bindBasicInfo.finish()
                        }
                    }
                    true
                }
            }
            // The title is set after setToolbar, so this text replaces any title set during that
            // call.
            findViewById<Toolbar>(ViewIds.profile_basic_toolbar).title = getString(R.string.profile_info)
            // The three section headers share one header layout; each gets its own title, and its
            // divider is hidden.
            findViewById<View>(ViewIds.profile_basic_basic).findViewById<TextView>(ViewIds.registration_header_title).text = getString(R.string.registration_basic_title)
            findViewById<View>(ViewIds.profile_basic_basic).findViewById<View>(ViewIds.registration_header_divider).gone()
            findViewById<View>(ViewIds.profile_basic_address).findViewById<TextView>(ViewIds.registration_header_title).text = getString(R.string.registration_basic_address)
            findViewById<View>(ViewIds.profile_basic_address).findViewById<View>(ViewIds.registration_header_divider).gone()
            findViewById<View>(ViewIds.profile_basic_invoice).findViewById<TextView>(ViewIds.registration_header_title).text = getString(R.string.profile_basic_invoice)
            findViewById<View>(ViewIds.profile_basic_invoice).findViewById<View>(ViewIds.registration_header_divider).gone()
            // Person rows are filled only when both names are present; the same condition later
            // shows these rows and hides the organisation rows.
            if (userInfo.firstName != null && userInfo.lastName != null) {
                findViewById<View>(ViewIds.name).findViewById<TextView>(ViewIds.item_value).text = userInfo.firstName
                findViewById<View>(ViewIds.name).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_name)
                findViewById<View>(ViewIds.surname).findViewById<TextView>(ViewIds.item_value).text = userInfo.lastName
                findViewById<View>(ViewIds.surname).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_surname)
            }
            // These rows are filled only when both organisation and bid are set, but their
            // visibility depends only on the names. With no last name and a null bid, for example,
            // the organisation rows are shown without this text.
            if (userInfo.organisation != null && userInfo.bid != null) {
                findViewById<View>(ViewIds.organisation).findViewById<TextView>(ViewIds.item_value).text = userInfo.organisation
                findViewById<View>(ViewIds.organisation).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_organization)
                findViewById<View>(ViewIds.ico).findViewById<TextView>(ViewIds.item_value).text = userInfo.bid
                findViewById<View>(ViewIds.ico).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_ico)
            }
            // Email and phone are set directly, so a null value leaves an empty row.
            findViewById<View>(ViewIds.email).findViewById<TextView>(ViewIds.item_value).text = userInfo.email
            findViewById<View>(ViewIds.email).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_email)
            findViewById<View>(ViewIds.phone).findViewById<TextView>(ViewIds.item_value).text = userInfo.phone
            findViewById<View>(ViewIds.phone).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_phone)
            // A missing plate or RFID card shows the undefined string rather than an empty row.
            findViewById<View>(ViewIds.lpn).findViewById<TextView>(ViewIds.item_value).text = userInfo.lpn ?: getString(R.string.undefined)
            findViewById<View>(ViewIds.lpn).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_lpn)
            findViewById<View>(ViewIds.rfid).findViewById<TextView>(ViewIds.item_value).text = userInfo.rfidCard ?: getString(R.string.undefined)
            findViewById<View>(ViewIds.rfid).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_rfid)
            // listOfNotNull drops missing parts before joining with a space. Street "Main" with
            // number "5" gives "Main 5"; a null number gives "Main"; if both are null the row is
            // empty.
            findViewById<View>(ViewIds.street).findViewById<TextView>(ViewIds.item_value).text = listOfNotNull(userInfo.address.street, userInfo.address.number).joinToString(" ") { it }
            findViewById<View>(ViewIds.street).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_street)
            findViewById<View>(ViewIds.psc).findViewById<TextView>(ViewIds.item_value).text = userInfo.address.zip
            findViewById<View>(ViewIds.psc).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_psc)
            findViewById<View>(ViewIds.town).findViewById<TextView>(ViewIds.item_value).text = userInfo.address.city
            findViewById<View>(ViewIds.town).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_town)
            findViewById<View>(ViewIds.country).findViewById<TextView>(ViewIds.item_value).text = userInfo.address.country
            findViewById<View>(ViewIds.country).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_country)
            // The delivery block is shown only when a delivery address exists. The rows below are
            // still filled through safe calls, which gives empty text when it is absent.
            findViewById<LinearLayout>(ViewIds.profile_delivery_address).visibleIf(userInfo.deliveryAddress != null)
            findViewById<View>(ViewIds.profile_basic_delivery).findViewById<TextView>(ViewIds.registration_header_title).text = getString(R.string.registration_delivery_address)
            findViewById<View>(ViewIds.delivery_street).findViewById<TextView>(ViewIds.item_value).text = listOfNotNull(userInfo.deliveryAddress?.street, userInfo.deliveryAddress?.number).joinToString(" ") { it }
            findViewById<View>(ViewIds.delivery_street).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_street)
            findViewById<View>(ViewIds.delivery_psc).findViewById<TextView>(ViewIds.item_value).text = userInfo.deliveryAddress?.zip
            findViewById<View>(ViewIds.delivery_psc).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_psc)
            findViewById<View>(ViewIds.delivery_town).findViewById<TextView>(ViewIds.item_value).text = userInfo.deliveryAddress?.city
            findViewById<View>(ViewIds.delivery_town).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_town)
            findViewById<View>(ViewIds.delivery_country).findViewById<TextView>(ViewIds.item_value).text = userInfo.deliveryAddress?.country
            findViewById<View>(ViewIds.delivery_country).findViewById<TextView>(ViewIds.item_label).text = getString(R.string.profile_basic_country)
            // The radio rows serve as plain labels here: the button is hidden and the spacer is
            // shown in its place.
            findViewById<View>(ViewIds.profile_basic_invoice_email).findViewById<TextView>(ViewIds.registration_radio_title).text = getString(R.string.registration_basic_invoice_email)
            findViewById<View>(ViewIds.profile_basic_invoice_email).findViewById<RadioButton>(ViewIds.registration_radio_button).gone()
            findViewById<View>(ViewIds.profile_basic_invoice_email).findViewById<View>(ViewIds.radio_space).visible()
            findViewById<View>(ViewIds.profile_basic_invoice_post).findViewById<TextView>(ViewIds.registration_radio_title).text = getString(R.string.registration_basic_invoice_post)
            findViewById<View>(ViewIds.profile_basic_invoice_post).findViewById<RadioButton>(ViewIds.registration_radio_button).gone()
            findViewById<View>(ViewIds.profile_basic_invoice_post).findViewById<View>(ViewIds.radio_space).visible()
            // At most one invoice row is visible: EMAIL shows the e-mail row, LETTER the post row,
            // and any other value hides both.
            findViewById<View>(ViewIds.profile_basic_invoice_email).visibleIf(userInfo.invoice == DeliveryMethod.EMAIL)
            findViewById<View>(ViewIds.profile_basic_invoice_post).visibleIf(userInfo.invoice == DeliveryMethod.LETTER)
            // Visibility is applied after all text is set, using the same both-names condition as
            // the fill step above.
            findViewById<View>(ViewIds.name).visibleIf(userInfo.firstName != null && userInfo.lastName != null)
            findViewById<View>(ViewIds.surname).visibleIf(userInfo.firstName != null && userInfo.lastName != null)
            findViewById<View>(ViewIds.organisation).goneIf(userInfo.firstName != null && userInfo.lastName != null)
            findViewById<View>(ViewIds.ico).goneIf(userInfo.firstName != null && userInfo.lastName != null)
        } else {
            // When no user could be read, the whole hosting activity is closed instead of showing
            // an empty screen.
            activity.finish()
        }
    }
}

/**
 * Being infix, this can be written as view openBasicInfo user. The key "USER_INFO" must match the
 * key bindBasicInfo reads.
 */
infix fun View.openBasicInfo(user: User) {
    context.startActivity(Intent(context, BasicInfoActivity::class.java).apply {
        // The whole user is serialized into one string extra, so bindBasicInfo sees only the
        // fields that survive gson's round trip.
        putExtra("USER_INFO", AppHelpers.gson.toJson(user))
    })
}
