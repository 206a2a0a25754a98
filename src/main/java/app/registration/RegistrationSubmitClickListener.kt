/*
 * Validates the registration or profile-edit form when submit is tapped and, once every check
 * passes, builds a RegisterUser from the form and dispatches it as an action. Each tap first
 * refreshes the error labels, warning dialogs and focus across the whole form, then scrolls to a
 * section, and only then decides whether to submit. Text comes from the views, while birth date,
 * gender, program, countries and vehicle come from shared state in RegistrationHelper. The pickers
 * must therefore have stored their choices there before submit. RegistrationMode decides which
 * consents, personal fields and marketing data apply.
 */
package app.registration

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import app.action.UserAction
import app.base.dispatchEvent
import app.charging.BearerToken
import app.charging.ProgramType
import app.charging.DeliveryMethod
import app.charging.programCode
import app.ui2.createAlertDialog
import app.ui2.scrollOffset
import app.ui2.setVisible
import app.ui2.setGoneIf
import app.ui2.stringOf
import app.ui2.textOf
import app.ui2.getStringExtra
import com.google.android.material.textfield.TextInputLayout
import core.Address
import core.RegisterMarketingConsent
import core.RegisterUser
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import java.text.SimpleDateFormat
import pickers.VehicleType

/**
 * requiredFields are checked on every tap. optionalFields, each a label paired with its input,
 * join them only while the delivery address toggle is checked. view is the form root used for
 * every lookup.
 */
class RegistrationSubmitClickListener(private val state: RegistrationMode, private val requiredFields: List<Pair<TextInputLayout, EditText>>, private val view: View, private val optionalFields: List<Pair<TextInputLayout, EditText>>) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A read-only user under EditUser gets no validation, feedback or submission at all.
        if ((state is RegistrationMode.EditUser) && state.user.isReadOnly) return

        // For example, with 8 required pairs and 4 optional pairs, 12 fields are checked while the
        // toggle is on and 8 while it is off.
        val fieldsToValidate = requiredFields + (if (view.findViewById<CheckBox>(ViewIds.deliveryAddressToggleCb).isChecked) optionalFields else emptyList())
        fieldsToValidate.forEach { (label, input) ->
            label.isErrorEnabled = input.textOf().isBlank()
            // Both the flag and the message are recomputed on each tap, so a field filled in since
            // the last tap loses its error.
            label.error = if (input.textOf().isBlank()) view.stringOf(R.string.registration_basic_required_param) else null
        }

        // Both invoice choices reuse the invoiceRadioBtn id inside their own item views, so each
        // radio is looked up within its container. The invoice error stays hidden while either
        // radio is checked.
        view.findViewById<TextView>(ViewIds.registration_header_invioce_error).setGoneIf(view.findViewById<View>(ViewIds.registration_item_invioce_post).findViewById<RadioButton>(ViewIds.invoiceRadioBtn).isChecked || view.findViewById<View>(ViewIds.registration_item_invioce_email).findViewById<RadioButton>(ViewIds.invoiceRadioBtn).isChecked)

        // The program error shows only for a UfcKind program outside EditUser, which is the same
        // case the submit gate further down refuses.
        view.findViewById<TextView>(ViewIds.registration_header_program_error).setGoneIf(RegistrationHelper.programType !is ProgramType.UfcKind || state is RegistrationMode.EditUser)

        when {
            // A DcKind program needs a license plate. A blank plate gets the required message and
            // takes focus, but if a validated field is blank, the focus step below takes focus
            // away from the plate.
            RegistrationHelper.programType is ProgramType.DcKind && (view.findViewById<AppCompatEditText>(ViewIds.registration_item_lpn_edittext).text.isNullOrBlank()) -> {
                view.findViewById<TextInputLayout>(ViewIds.registration_item_lpn_textinput).error = view.stringOf(R.string.registration_basic_required_param)
                view.findViewById<AppCompatEditText>(ViewIds.registration_item_lpn_edittext).requestFocus()
            }

            else -> view.findViewById<TextInputLayout>(ViewIds.registration_item_lpn_textinput).let {
                // Any other program, or a filled plate, clears the plate error and disables its
                // error slot.
                it.error = null
                it.isErrorEnabled = false
            }
        }

        when {
            // Individual, and editing a user who has an individual profile, check GDPR and terms
            // together. Every other state checks the terms checkbox alone.
            state !is RegistrationMode.Individual && (state !is RegistrationMode.EditUser || state.user.individualProfile == null) -> view.findViewById<TextView>(ViewIds.registration_header_terms_error).setGoneIf(view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked)
            else -> view.findViewById<TextView>(ViewIds.registration_header_terms_error).setGoneIf((view.findViewById<CheckBox>(ViewIds.gdpr_checkbox).isChecked && view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked))
        }

        when {
            // Individual warns when either consent is unchecked, and Company warns when terms is
            // unchecked. EditUser never gets this dialog.
            state is RegistrationMode.Individual && (!view.findViewById<CheckBox>(ViewIds.gdpr_checkbox).isChecked || !view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked) -> {
                // This warning is raised on every tap while consent is missing, whether or not the
                // text fields pass. Company uses the same title, message and OK button.
                view.context.createAlertDialog(view.stringOf(R.string.registration_terms_dialog), view.stringOf(R.string.registration_terms_dialog_message), positiveButton = view.stringOf(R.string.ok))
            }

            state is RegistrationMode.Company && (!view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked) -> {
                view.context.createAlertDialog(view.stringOf(R.string.registration_terms_dialog), view.stringOf(R.string.registration_terms_dialog_message), positiveButton = view.stringOf(R.string.ok))
            }
        }

        // These listeners are installed again on every submit and replace any click listener the
        // two checkboxes had before.
        view.findViewById<CheckBox>(ViewIds.gdpr_checkbox).setOnClickListener(TermsErrorClickListener(view))

        view.findViewById<CheckBox>(ViewIds.terms_checkbox).setOnClickListener(TermsErrorTapListener(view))

        // In Individual a blank birth date scrolls the form to that field. The scroll step below can
        // override this position.
        if (state is RegistrationMode.Individual) {
            view.findViewById<AppCompatEditText>(ViewIds.registration_item_birthdate_edittext).takeIf { it.textOf().isBlank() }?.let { view.findViewById<ScrollView>(ViewIds.register_scrollview).scrollTo(0, it.scrollOffset(view.findViewById(ViewIds.register_scrollview))) }
        }

        (fieldsToValidate.find { it.second.textOf().isBlank() }?.second)?.requestFocus()

        // This runs only when no validated field is blank. Otherwise the focus set above and the
        // scroll from the birth date step stay in effect.
        fieldsToValidate.filter { it.second.textOf().isBlank() }.takeIf { it.isEmpty() }?.run {
            // When neither invoice radio is checked, the target depends on the program. When
            // either radio is checked, the else branch scrolls to the invoice header.
            if (!view.findViewById<View>(ViewIds.registration_item_invioce_post).findViewById<RadioButton>(ViewIds.invoiceRadioBtn).isChecked && !view.findViewById<View>(ViewIds.registration_item_invioce_email).findViewById<RadioButton>(ViewIds.invoiceRadioBtn).isChecked) {
                if (RegistrationHelper.programType is ProgramType.UfcKind && state !is RegistrationMode.EditUser) {
                    // For a UfcKind program outside EditUser, the form scrolls to the terms error
                    // header only while the terms checkbox is checked. Otherwise the scroll
                    // position is left as it is.
                    if (view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked &&
                            view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked && state !is RegistrationMode.EditUser) {
                        view.findViewById<ScrollView>(ViewIds.register_scrollview).scrollTo(0, view.findViewById<TextView>(ViewIds.registration_header_terms_error).scrollOffset(view.findViewById<ScrollView>(ViewIds.register_scrollview)))
                    }
                } else {
                    // Any other program, or EditUser, scrolls to the program header.
                    view.findViewById<ScrollView>(ViewIds.register_scrollview).scrollTo(0, view.findViewById<TextView>(ViewIds.programHeader).scrollOffset(view.findViewById<ScrollView>(ViewIds.register_scrollview)))
                }
            } else {
                view.findViewById<ScrollView>(ViewIds.register_scrollview).scrollTo(0, view.findViewById<TextView>(ViewIds.invoiceHeader).scrollOffset(view.findViewById<ScrollView>(ViewIds.register_scrollview)))
            }
        }

        // Submission is considered only when every validated field has text. The later gates check
        // the invoice choice, the program, the plate and the consents, and if any of them fails,
        // the tap ends with only the feedback above.
        fieldsToValidate.none { it.second.textOf().isBlank() }.takeIf { it }?.run {
            val invoiceChosen = view.findViewById<View>(ViewIds.registration_item_invioce_post).findViewById<RadioButton>(ViewIds.invoiceRadioBtn).isChecked || view.findViewById<View>(ViewIds.registration_item_invioce_email).findViewById<RadioButton>(ViewIds.invoiceRadioBtn).isChecked
            // invoiceChosen is true when either contact radio is checked. UfcKind is accepted here only
            // when editing a user.
            if (invoiceChosen && (state is RegistrationMode.EditUser || RegistrationHelper.programType !is ProgramType.UfcKind)) {
                when {
                    // A DcKind program with a blank plate sends nothing, because its error was
                    // already set above.
                    RegistrationHelper.programType is ProgramType.DcKind && (view.findViewById<AppCompatEditText>(ViewIds.registration_item_lpn_edittext).text.isNullOrBlank()) -> Unit
                    else -> {
                        // EditUser skips the consent check. Individual needs GDPR and terms, and every
                        // other state needs terms only.
                        val termsMet = when (state) {
                            is RegistrationMode.Individual -> view.findViewById<CheckBox>(ViewIds.gdpr_checkbox).isChecked && view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked
                            is RegistrationMode.EditUser -> true
                            else -> view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked
                        }
                        when {
                            // Missing consent sends nothing, and the terms header and dialog above
                            // are the only feedback. Email, phone and invoice address text are
                            // passed as read, without turning blank text into null. In EditUser
                            // the consent flags are sent in whatever state the checkboxes are in.
                            termsMet -> {
                                // Blank optional text becomes null. Birthdate and gender are sent
                                // only in Individual, and marketing fields are never sent for EditUser.
                                // The birthdate uses the device time zone, e.g.
                                // 1990-05-14T00:00:00+0200.
                                val user = RegisterUser(
                                        firstname = view.findViewById<AppCompatEditText>(ViewIds.registration_item_name_edittext).textOf().takeIf { it.isNotBlank() },
                                        surname = view.findViewById<AppCompatEditText>(ViewIds.registration_item_surname_edittext).textOf().takeIf { it.isNotBlank() },
                                        birthdate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(RegistrationHelper.birthDate.time).takeIf { state is RegistrationMode.Individual },
                                        gender = RegistrationHelper.gender?.name?.takeIf { state is RegistrationMode.Individual },
                                        email = view.findViewById<AppCompatEditText>(ViewIds.registration_item_email_edittext).textOf(),
                                        phoneNumber = view.findViewById<AppCompatEditText>(ViewIds.registration_item_phone_edittext).textOf(),
                                        licensePlate = view.findViewById<AppCompatEditText>(ViewIds.registration_item_lpn_edittext).textOf().takeIf { it.isNotBlank() },
                                        companyName = view.findViewById<AppCompatEditText>(ViewIds.registration_item_company_edittext).textOf().takeIf { it.isNotBlank() },
                                        invoiceAddress = Address(
                                                street = view.findViewById<AppCompatEditText>(ViewIds.registration_item_street_edittext).textOf(),
                                                houseNumber = view.findViewById<AppCompatEditText>(ViewIds.registration_item_street_number_edittext).textOf(),
                                                city = view.findViewById<AppCompatEditText>(ViewIds.registration_item_town_edittext).textOf(),
                                                postalCode = view.findViewById<AppCompatEditText>(ViewIds.registration_item_zip_edittext).textOf(),
                                                country = RegistrationHelper.addressCountry.name,
                                                countryCode = RegistrationHelper.addressCountry.code
                                        ),
                                        deliveryAddress = when {
                                            // The delivery address is built from the delivery
                                            // fields and RegistrationHelper.deliveryCountry only
                                            // while the toggle is checked. Otherwise it is null.
                                            view.findViewById<CheckBox>(ViewIds.deliveryAddressToggleCb).isChecked -> Address(
                                                    street = view.findViewById<AppCompatEditText>(ViewIds.registration_item_street_edittext_delivery).textOf(),
                                                    houseNumber = view.findViewById<AppCompatEditText>(ViewIds.registration_item_street_number_edittext_delivery).textOf(),
                                                    city = view.findViewById<AppCompatEditText>(ViewIds.registration_item_town_edittext_delivery).textOf(),
                                                    postalCode = view.findViewById<AppCompatEditText>(ViewIds.registration_item_zip_edittext_delivery).textOf(),
                                                    country = RegistrationHelper.deliveryCountry.name,
                                                    countryCode = RegistrationHelper.deliveryCountry.code
                                            )

                                            else -> null
                                        },
                                        vatId = view.findViewById<AppCompatEditText>(ViewIds.registration_item_vat_edittext).textOf().takeIf { it.isNotBlank() },
                                        tradeId = view.findViewById<AppCompatEditText>(ViewIds.registration_item_ico_edittext).textOf().takeIf { it.isNotBlank() },
                                        vatIdTax = view.findViewById<AppCompatEditText>(ViewIds.registration_item_dic_edittext).textOf().takeIf { it.isNotBlank() },
                                        program = programCode(RegistrationHelper.programType),
                                        contactChannel = when {
                                            // One invoice radio is known to be checked at this
                                            // point, so EMAIL means the email radio was chosen.
                                            // vehicleId is set only when carType is not
                                            // VehicleType.NONE, and it is null whenever
                                            // RegistrationHelper.car is null.
                                            view.findViewById<View>(ViewIds.registration_item_invioce_post).findViewById<RadioButton>(ViewIds.invoiceRadioBtn).isChecked -> DeliveryMethod.LETTER
                                            else -> DeliveryMethod.EMAIL
                                        },
                                        vehicle = RegistrationHelper.carType.name,
                                        vehicleId = RegistrationHelper.car?.id?.value.takeIf { RegistrationHelper.carType != VehicleType.NONE },
                                        marketing = view.findViewById<CheckBox>(ViewIds.contactsCb).isChecked.takeIf { state !is RegistrationMode.EditUser },
                                        marketingConsent = RegisterMarketingConsent(
                                                email = view.findViewById<CheckBox>(ViewIds.marketingEmailCb).isChecked,
                                                letter = view.findViewById<CheckBox>(ViewIds.marketingSmsCb).isChecked,
                                                phone = view.findViewById<CheckBox>(ViewIds.marketingPhoneCb).isChecked
                                        ).takeIf { state !is RegistrationMode.EditUser },
                                        acceptTos = view.findViewById<CheckBox>(ViewIds.terms_checkbox).isChecked,
                                        acceptPrivPolicy = view.findViewById<CheckBox>(ViewIds.gdpr_checkbox).isChecked
                                )

                                // EditUser dispatches EditProfile. The other modes dispatch
                                // Register with a BearerToken wrapped around the
                                // REGISTRATION_BEARER string extra, or with no token when that
                                // lookup yields null.
                                if (state is RegistrationMode.EditUser) {
                                    view.dispatchEvent(UserAction.EditProfile(user))
                                } else view.dispatchEvent(UserAction.Register(user, view.getStringExtra("REGISTRATION_BEARER", null)?.let(::BearerToken)))
                            }
                        }
                    }
                }
            }
        }
    }
}
