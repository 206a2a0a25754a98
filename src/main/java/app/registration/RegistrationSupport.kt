package app.registration

import android.content.Context
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.annotation.StringRes
import app.addcar.startAddCarForResult
import app.charging.CarId
import app.charging.Country
import app.charging.User
import app.ui2.openUrl
import com.google.android.material.textfield.TextInputLayout
import core.Address
import core.RegisterMarketingConsent
import core.RegisterUser
import pickers.openGenderPicker
import pickers.openVehicleTypePicker
import premium.ScreenFactory
import premium.openPremiumActivityForResult
import sk.zse.drive.R
import java.util.Locale
import app.charging.DeliveryMethod
import app.registration.addressCountry as formAddressCountry
import app.registration.birthDate as formBirthDate
import app.registration.carType as formCarType
import app.registration.defaultCountry as formDefaultCountry
import app.registration.deliveryCountry as formDeliveryCountry
import app.registration.gender as formGender
import app.registration.car as formCar
import app.registration.programType as formProgramType

/*
 * The registration form's shared values, modes, pickers, links and request builders.
 */

/** The form's shared values, for the callers that reach them through RegistrationHelper. */
object RegistrationHelper {
    val defaultCountry by ::formDefaultCountry
    var birthDate by ::formBirthDate
    var programType by ::formProgramType
    var addressCountry by ::formAddressCountry
    var deliveryCountry by ::formDeliveryCountry
    var gender by ::formGender
    var car by ::formCar
    var carType by ::formCarType

    fun openEditRegistration(view: View, user: User) = view.openEditRegistration(user)
}

/** The form's mode as it travels in the OPEN_REGISTRATION_TYPE extra. */
data class RegistrationJson(val state: RegistrationMode)

/** The body of a 400 answer to a registration: the fields the server refused. */
data class ValidationResponse(val errors: List<LoginError>)

fun View.registrationView() = attachRegistration(this)

fun View.openRegistration(type: RegistrationMode) = openRegistration(registrationType = type)

fun openRegistration(view: View, name: String?, surname: String?, email: String?, bearer: String?, type: RegistrationMode) =
    view.openRegistration(name, surname, email, bearer, type)

/** The pickers the form's fields open. */
fun View.openCountrySelector(editCountry: Boolean = false, editDeliveryCountry: Boolean = false) = when {
    editCountry -> startCountryPickerWithResult(formAddressCountry.name)
    editDeliveryCountry -> startDeliveryCountryPickerWithResult(formDeliveryCountry.name)
    else -> Unit
}

fun View.openGenderSelector() = openGenderPicker(formGender)
fun View.openCarTypeSelector() = openVehicleTypePicker(formCarType)
fun View.openProgramSelector() = openPremiumActivityForResult(ScreenFactory.ProgramSelection(formProgramType))
fun View.openBirthdateSelector() = BirthdateClickListener(this).onClick(this)
fun View.openCarSelector() = startAddCarForResult(formCar)

/** A web page of the terms, privacy or newsletter texts, in Slovak and in English. */
class TertiarySite(@StringRes val slovak: Int, @StringRes val english: Int)

val TERMS_SITE_NEW_USER = TertiarySite(R.string.terms_link_individual_sk, R.string.terms_link_individual_en)
val TERMS_SITE_EXISTING_USER = TERMS_SITE_NEW_USER
val PRIVACY_SITE = TertiarySite(R.string.privacy_link_sk, R.string.privacy_link_en)
val NEWSLETTER_OFFERS_SITE = TertiarySite(R.string.marketing_link_sk, R.string.marketing_link_en)

/** Opens the site in the browser, in Slovak on a Slovak device, else in English. */
fun View.openTertiary(site: TertiarySite) =
    context.openUrl(context.getString(if (Locale.getDefault().language == "sk") site.slovak else site.english))

fun openUrl(context: Context, url: String) = context.openUrl(url)

/** Clears the licence plate's error as soon as it is typed in. */
fun View.toClearIssuesWatcher(): TextWatcher = ClearInputErrorWatcher(
    findViewById<TextInputLayout>(R.id.registration_item_lpn_textinput) to findViewById<EditText>(R.id.registration_item_lpn_edittext)
)

// What the form reads of a user.
val User.isPendingUser: Boolean get() = pendingUser
val User.taxId: String? get() = taxID
/** The user as a person: null for a company (a profile without both names). */
val User.individualProfile: User? get() = takeIf { firstName != null && lastName != null }
/** A pending user's profile cannot be changed. */
val User.isReadOnly: Boolean get() = pendingUser

val Country.code: String get() = abbr
val CarId.value: String get() = id

/** The registration request built from the form's named fields. */
fun RegisterUser(
    firstname: String?, surname: String?, birthdate: String?, gender: String?, email: String, phoneNumber: String,
    licensePlate: String?, companyName: String?, invoiceAddress: Address, deliveryAddress: Address?, vatId: String?,
    tradeId: String?, vatIdTax: String?, program: String, contactChannel: DeliveryMethod, vehicle: String,
    vehicleId: String?, marketing: Boolean?, marketingConsent: RegisterMarketingConsent?, acceptTos: Boolean,
    acceptPrivPolicy: Boolean,
) = RegisterUser(
    firstName = firstname, lastName = surname, address = invoiceAddress, deliveryAddress = deliveryAddress,
    phone = phoneNumber, organization = companyName, bid = tradeId, vat = vatId, taxID = vatIdTax,
    license = licensePlate, invoice = contactChannel, program = program, email = email, birthdate = birthdate,
    hasElectricVehicle = vehicle, carID = vehicleId, newsletterConsent = marketing, marketingConsent = marketingConsent,
    termsAndConditions = acceptTos, privacyPolicy = acceptPrivPolicy, gender = gender,
)

fun Address(street: String, houseNumber: String?, city: String, postalCode: String, country: String, countryCode: String) =
    Address(zip = postalCode, country = country, code = countryCode, city = city, number = houseNumber, street = street)

/** The newsletter channels (e-mail, SMS, phone) as the three marketing consents, in that order. */
fun RegisterMarketingConsent(email: Boolean, letter: Boolean, phone: Boolean) =
    RegisterMarketingConsent(marketingGeneral = email, marketingPersonal = letter, marketingResearch = phone)
