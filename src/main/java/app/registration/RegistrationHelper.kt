/*
 * Builds the registration and profile-edit form on a view tree, and starts the activity that hosts
 * it. attachRegistration waits until the root view is attached, then subscribes binders to the
 * session relay and the app's registration and edit state streams. It decodes the mode from the
 * OPEN_REGISTRATION_TYPE intent extra, and for that mode it wires click listeners, shows or hides
 * fields and fills them in. Last, it hands the required-field lists to
 * RegistrationSubmitClickListener. The top-level vars are state shared across calls:
 * attachRegistration reads them to fill the form, and EditUser mode overwrites some of them from
 * the stored profile. openRegistration and openEditRegistration write the same extra keys that
 * attachRegistration reads, so the keys must stay in step.
 */
package app.registration

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.appOf
import app.base.gson
import app.charging.Car
import app.charging.ProgramType
import app.charging.DeliveryMethod
import app.charging.Country
import app.charging.User
import app.charging.programLabel
import com.google.android.material.textfield.TextInputLayout
import app.http.fromHtmlCompat
import app.http.setToolbar
import app.http.whenAttached
import app.ui2.getColor
import app.ui2.getFormattedString
import app.ui2.getString
import app.ui2.hide
import app.ui2.setGoneIf
import app.ui2.setTextValue
import app.ui2.setVisible
import extensions.showEmpty
import extensions.showProgressWhile
import app.ui2.stringExtra
import extensions.textValue
import pickers.Gender
import pickers.VehicleType
import pickers.getGenderLabel
import pickers.getVehicleTypeLabel
import io.reactivex.subjects.PublishSubject
import app.data.prefs.ActivityResult
import sk.zse.drive.R
import ui.registration.RegistrationAndEditActivity
import java.util.Calendar

/**
 * Carries activity results to the ActivityResultBinder that attachRegistration subscribes. A
 * PublishSubject delivers only items emitted after a subscription, so a result emitted before the
 * form is attached is not replayed to it.
 */
val sessionRelay: PublishSubject<ActivityResult> = PublishSubject.create<ActivityResult>()

/**
 * Starting value for both addressCountry and deliveryCountry. It is what the Individual and
 * Company modes show until the user picks another country.
 */
val defaultCountry = Country("SK", "Slovakia")
/**
 * Calendar.getInstance() starts at the current moment, and set(year, month, day) changes only the
 * date fields, so the time of day stays at whatever it was when this object was created.
 */
val defaultBirthDate: Calendar = Calendar.getInstance().apply {
    set(1950, Calendar.JANUARY, 1)
}

/**
 * Starts as the very same Calendar object as defaultBirthDate, not a copy. Any change made in
 * place through either name shows through the other until birthDate is reassigned.
 */
var birthDate: Calendar = defaultBirthDate
/**
 * When false, the REGISTRATION_NAME, REGISTRATION_SURNAME and REGISTRATION_EMAIL extras are
 * ignored and the name, surname and email fields are not prefilled.
 */
var prefillEnabled: Boolean = true
/**
 * UfcKind counts as no selection: attachRegistration then shows register_unselected_program
 * instead of a program label. EditUser mode replaces this value with the stored user's program.
 */
var programType: ProgramType = ProgramType.UfcKind
/**
 * Country shown in the main address field in the Individual and Company modes. EditUser mode
 * overwrites it with the stored address's code and name.
 */
var addressCountry: Country = defaultCountry
/**
 * Same role as addressCountry, for the delivery address. EditUser replaces it only when the stored
 * profile has a delivery address.
 */
var deliveryCountry: Country = defaultCountry
/**
 * When this is null, the gender field in Individual mode is filled with an empty string.
 */
var gender: Gender? = null
var car: Car? = null
/**
 * NONE keeps the car field hidden, and every mode also hides it in EditUser.
 */
var carType: VehicleType = VehicleType.NONE

/**
 * Configures the whole form once rootView is attached. The OPEN_REGISTRATION_TYPE extra decides
 * the mode. Individual gives an individual registration, Company a company one, and EditUser edits a
 * stored profile. Without a usable extra only the empty view is shown.
 */
fun attachRegistration(rootView: View) {
    rootView.whenAttached {
        // Set before the mode is decoded, so this text is in place even when the empty view ends
        // up shown. fromHtmlCompat turns the string resource into styled text, so markup in these
        // resources is rendered rather than shown.
        rootView.findViewById<TextView>(R.id.programTypeTxt).text =
            fromHtmlCompat(
                if (programType is ProgramType.UfcKind)
                    rootView.getString(R.string.register_unselected_program)
                else
                    rootView.getFormattedString(
                        R.string.register_selected_program,
                        programType.programLabel(rootView.context)
                    )
            )

        // All three subscriptions are made before the mode extra is read. They are therefore
        // active even when decoding fails and only the empty view is shown.
        observeWhileAttached(sessionRelay, ActivityResultBinder(rootView))
        observeWhileAttached(rootView.appOf().registrationStates(), RegistrationStateBinder(rootView))
        observeWhileAttached(rootView.appOf().editStates(), EditProfileStateBinder(rootView))

        // A single progress view is driven by both the edit and the registration state streams.
        showProgressWhile(
            rootView.findViewById<View>(R.id.register_progress),
            listOf(
                rootView.appOf().editStates(),
                rootView.appOf().registrationStates()
            )
        )

        // Any failure while reading the mode ends up as null here and leads to showEmpty below. A
        // missing extra, malformed JSON and a missing mode all count.
        val registrationType = try {
            gson.fromJson(
                rootView.stringExtra("OPEN_REGISTRATION_TYPE"),
                RegistrationJson::class.java
            ).state
        } catch (e: Throwable) {
            null
        }

        // also returns its receiver unchanged, so showEmpty runs exactly when registrationType is
        // null. It does not depend on anything the block below does.
        registrationType
            ?.also { state ->
                rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext)
                    .setOnClickListener { _ -> rootView.openCountrySelector(editCountry = true) }
                rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext_delivery)
                    .setOnClickListener { _ -> rootView.openCountrySelector(editDeliveryCountry = true) }
                // Tapping anywhere on the row flips the checkbox. That change then goes through
                // the listener set below, which shows or hides the delivery section.
                rootView.findViewById<LinearLayout>(R.id.registration_address_delivery_checkbox_layout)
                    .setOnClickListener { _ ->
                        rootView.findViewById<CheckBox>(R.id.deliveryAddressToggleCb).let { box ->
                            box.isChecked = !box.isChecked
                        }
                    }
                rootView.findViewById<AppCompatEditText>(R.id.registration_item_gender_edittext)
                    .setOnClickListener { _ -> rootView.openGenderSelector() }
                rootView.findViewById<AppCompatEditText>(R.id.registration_item_car_type_edittext)
                    .setOnClickListener { _ -> rootView.openCarTypeSelector() }
                rootView.findViewById<FrameLayout>(R.id.registration_program)
                    .setOnClickListener { rootView.openProgramSelector() }
                // Terms acceptance is part of a new registration only, so the section is hidden
                // when editing a profile.
                rootView.findViewById<LinearLayout>(R.id.registration_terms)
                    .setVisible(state !is RegistrationMode.EditUser)
                // Existing users and new users are sent to different terms pages.
                rootView.findViewById<FrameLayout>(R.id.terms_more_info).setOnClickListener {
                    rootView.openTertiary(
                        if (state is RegistrationMode.EditUser) TERMS_SITE_EXISTING_USER else TERMS_SITE_NEW_USER
                    )
                }
                rootView.findViewById<FrameLayout>(R.id.gdpr_more_info).setOnClickListener {
                    rootView.openTertiary(PRIVACY_SITE)
                }
                rootView.findViewById<AppCompatEditText>(R.id.registration_item_birthdate_edittext)
                    .setOnClickListener { rootView.openBirthdateSelector() }
                rootView.findViewById<FrameLayout>(R.id.marketing_more_info)
                    .setOnClickListener { rootView.openTertiary(NEWSLETTER_OFFERS_SITE) }
                // Flips contactsCb and copies its new value to the three marketing boxes.
                // contactsCb's own listener, set just below, copies the same value too, so after a
                // tap all three match contactsCb.
                rootView.findViewById<LinearLayout>(R.id.marketing_approvals)
                    .setOnClickListener {
                        rootView.findViewById<CheckBox>(R.id.contactsCb).let { box ->
                            box.toggle()
                            rootView.findViewById<CheckBox>(R.id.marketingEmailCb).isChecked = box.isChecked
                            rootView.findViewById<CheckBox>(R.id.marketingSmsCb).isChecked = box.isChecked
                            rootView.findViewById<CheckBox>(R.id.marketingPhoneCb).isChecked = box.isChecked
                        }
                    }
                // Makes contactsCb a master switch: checking it checks email, SMS and phone
                // marketing, and unchecking clears all three.
                rootView.findViewById<CheckBox>(R.id.contactsCb)
                    .setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
                        rootView.findViewById<CheckBox>(R.id.marketingEmailCb).isChecked = isChecked
                        rootView.findViewById<CheckBox>(R.id.marketingSmsCb).isChecked = isChecked
                        rootView.findViewById<CheckBox>(R.id.marketingPhoneCb).isChecked = isChecked
                    }
                // Each section header reuses the same inner ids. The lookup is therefore scoped to
                // the header view first, so the right headingLabelTextLbl is found rather than the
                // first one in the tree.
                rootView.findViewById<View>(R.id.registration_header_address_delivery)
                    .findViewById<TextView>(R.id.headingLabelTextLbl).text =
                        rootView.getString(R.string.registration_delivery_address)

                // Keeps the delivery section's visibility in step with later toggles. The listener
                // fires only on changes, which is why the line below applies the current state
                // once.
                rootView.findViewById<CheckBox>(R.id.deliveryAddressToggleCb)
                    .setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
                        rootView.findViewById<LinearLayout>(R.id.registration_address_delivery)
                            .setVisible(isChecked)
                    }

                // Applies the checkbox's present state right away. In EditUser mode this is
                // overridden below by the stored delivery address.
                rootView.findViewById<LinearLayout>(R.id.registration_address_delivery)
                    .setVisible(rootView.findViewById<CheckBox>(R.id.deliveryAddressToggleCb).isChecked)
                // The car field appears only in a new registration where a vehicle type has been
                // chosen. For example, Individual with carType NONE leaves it hidden.
                rootView.findViewById<TextInputLayout>(R.id.registration_item_car_textinput)
                    .setVisible(state !is RegistrationMode.EditUser && carType != VehicleType.NONE)
                rootView.findViewById<AppCompatEditText>(R.id.registration_item_car_edittext)
                    .setOnClickListener { rootView.openCarSelector() }

                // The newsletter header shows its label with the divider hidden, the same
                // treatment the basic and address headers get further down.
                rootView.findViewById<View>(R.id.registration_header_newsletter)
                    .findViewById<TextView>(R.id.headingLabelTextLbl).text =
                    rootView.getString(R.string.register_newsletter_header)
                rootView.findViewById<View>(R.id.registration_header_newsletter)
                    .findViewById<View>(R.id.registration_header_divider).hide()

                // An individual registration hides every company field (ICO, VAT, DIC, company
                // name) and the post invoice option. Email invoicing is preselected, and the
                // countries, car type and gender are shown from the shared state.
                if (state is RegistrationMode.Individual) {
                    rootView.findViewById<Toolbar>(R.id.registration_toolbar).title =
                        rootView.getString(R.string.registration_individual)

                    rootView.findViewById<TextInputLayout>(R.id.registration_item_ico_textinput).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_vat_textinput).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_dic_textinput).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_company_textinput).hide()
                    rootView.findViewById<View>(R.id.registration_item_invioce_post).hide()

                    rootView.findViewById<View>(R.id.registration_item_invioce_email)
                        .findViewById<RadioButton>(R.id.invoiceRadioBtn)
                        .isChecked = true

                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext)
                        .setTextValue(addressCountry.name)

                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext_delivery)
                        .setTextValue(deliveryCountry.name)

                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_car_type_edittext)
                        .setTextValue(carType.getVehicleTypeLabel(rootView.context))

                    // A null gender shows an empty field instead of a label.
                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_gender_edittext)
                        .setTextValue(gender?.getGenderLabel(rootView.context) ?: "")

                } else if (state is RegistrationMode.Company) {
                    // A company registration hides the person fields: name, surname, birthdate and
                    // gender. The post invoice option is hidden as well, and email invoicing is
                    // preselected. Unlike the Individual branch, the gender text is not filled
                    // here.
                    rootView.findViewById<Toolbar>(R.id.registration_toolbar).title =
                        rootView.getString(R.string.registration_company)

                    rootView.findViewById<TextInputLayout>(R.id.registration_item_surname_textinput).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_name_textinput).hide()
                    rootView.findViewById<View>(R.id.registration_item_invioce_post).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_birthdate_textinput).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_gender_textinput).hide()

                    rootView.findViewById<View>(R.id.registration_item_invioce_email)
                        .findViewById<RadioButton>(R.id.invoiceRadioBtn)
                        .isChecked = true

                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext)
                        .setTextValue(addressCountry.name)

                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext_delivery)
                        .setTextValue(deliveryCountry.name)

                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_car_type_edittext)
                        .setTextValue(carType.getVehicleTypeLabel(rootView.context))

                } else if (state is RegistrationMode.EditUser) {
                    rootView.findViewById<Toolbar>(R.id.registration_toolbar).title =
                        rootView.getString(R.string.update_profile_edit_title)

                    // Program selection is not offered while editing a profile.
                    rootView.findViewById<LinearLayout>(R.id.edit_programs).hide()

                    // Hint animation stays off while the stored profile values are filled in
                    val hintLayouts = listOf(
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_name_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_surname_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_birthdate_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_ico_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_vat_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_dic_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_company_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_email_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_phone_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_lpn_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_street_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_street_number_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_zip_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_town_textinput),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_street_textinput_delivery),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_street_number_textinput_delivery),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_zip_textinput_delivery),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_town_textinput_delivery)
                    )
                    hintLayouts.forEach {
                        it.isHintAnimationEnabled = false
                    }

                    // A stored profile with both names counts as a person. The name and surname
                    // fields are then shown, and the four company fields below are passed to
                    // setGoneIf with that same condition. With firstName "A" and lastName null,
                    // the name fields are hidden.
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_name_textinput)
                        .setVisible(state.user.firstName != null && state.user.lastName != null)
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_surname_textinput)
                        .setVisible(state.user.firstName != null && state.user.lastName != null)
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_gender_textinput).hide()

                    rootView.findViewById<TextInputLayout>(R.id.registration_item_ico_textinput)
                        .setGoneIf(state.user.firstName != null && state.user.lastName != null)
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_vat_textinput)
                        .setGoneIf(state.user.firstName != null && state.user.lastName != null)
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_dic_textinput)
                        .setGoneIf(state.user.firstName != null && state.user.lastName != null)
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_company_textinput)
                        .setGoneIf(state.user.firstName != null && state.user.lastName != null)
                    // Uses the stored profile rather than the checkbox, and replaces the
                    // visibility set earlier from the checkbox state.
                    rootView.findViewById<LinearLayout>(R.id.registration_address_delivery)
                        .setVisible(state.user.deliveryAddress != null)

                    // Car type, car and birthdate are not editable in a profile edit.
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_car_type_textinput).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_car_textinput).hide()
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_birthdate_textinput).hide()

                    // Email and RFID card are dimmed to 0.4 alpha and disabled, so they show
                    // stored values but take no input.
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_email_textinput).alpha = 0.4F
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_email_textinput).isEnabled =
                        false

                    rootView.findViewById<TextInputLayout>(R.id.registration_item_rfid_textinput).alpha = 0.4F
                    rootView.findViewById<TextInputLayout>(R.id.registration_item_rfid_textinput).isEnabled =
                        false

                    rootView.findViewById<View>(R.id.registration_item_invioce_email)
                        .findViewById<TextView>(R.id.radioLabelTextLbl).text =
                            rootView.getString(
                                R.string.registration_basic_invoice_email
                            )
                    rootView.findViewById<View>(R.id.registration_item_invioce_post)
                        .findViewById<TextView>(R.id.radioLabelTextLbl).text =
                            rootView.getString(
                                R.string.registration_basic_invoice_post
                            )
                    // The post invoice row appears only for a profile whose stored invoice method
                    // is LETTER.
                    rootView.findViewById<View>(R.id.registration_item_invioce_post)
                        .setVisible(state.user.invoice == DeliveryMethod.LETTER)

                    // A pending user gets a different button text and a grey bar instead of the
                    // primary colour.
                    rootView.findViewById<TextView>(R.id.registrationUpdateProfile).text =
                        rootView.getString(
                            if (state.user.isPendingUser)
                                R.string.user_pending_user
                            else
                                R.string.update_profile_edit
                        )

                    // Colours the submit card: textGrey for a pending user, colorPrimary
                    // otherwise.
                    rootView.findViewById<CardView>(R.id.registration_bottom)
                        .setCardBackgroundColor(
                            rootView.getColor(
                                if (state.user.isPendingUser)
                                    R.color.textGrey
                                else
                                    R.color.colorPrimary
                            )
                        )

                    // Fills the form from the stored profile only while the email field is empty.
                    // This block writes the email itself, so once that field holds text, a later
                    // attach to the same views leaves the values already there untouched.
                    if (rootView.findViewById<AppCompatEditText>(R.id.registration_item_email_edittext).textValue().isEmpty()) {
                        // Name and surname are written only when both are present, matching the
                        // two-name condition that shows those fields.
                        if (state.user.firstName != null && state.user.lastName != null) {
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_name_edittext)
                                .setTextValue(state.user.firstName)
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_surname_edittext)
                                .setTextValue(state.user.lastName)
                            rootView.findViewById<TextInputLayout>(R.id.registration_item_name_textinput)
                                .requestFocus()
                        }

                        // The company fields are filled only when both organisation and bid are
                        // present. When both the person and the company blocks run, this
                        // requestFocus comes last and wins.
                        if (state.user.organisation != null && state.user.bid != null) {
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_company_edittext)
                                .setTextValue(state.user.organisation)
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_ico_edittext)
                                .setTextValue(state.user.bid)

                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_vat_edittext)
                                .setTextValue(state.user.vat ?: "")
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_dic_edittext)
                                .setTextValue(state.user.taxId ?: "")

                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_company_edittext)
                                .requestFocus()
                        }

                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_email_edittext)
                            .setTextValue(state.user.email)
                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_phone_edittext)
                            .setTextValue(state.user.phone ?: "")
                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_lpn_edittext)
                            .setTextValue(state.user.lpn ?: "")
                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_rfid_edittext)
                            .setTextValue(state.user.rfidCard ?: "")

                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_street_edittext)
                            .setTextValue(state.user.address.street)
                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_street_number_edittext)
                            .setTextValue(state.user.address.number ?: "")
                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_zip_edittext)
                            .setTextValue(state.user.address.zip)
                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_town_edittext)
                            .setTextValue(state.user.address.city)
                        rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext)
                            .setTextValue(state.user.address.country)
                        // Replaces the shared addressCountry with the stored one, so anything that
                        // reads it after this point sees the profile's country instead of
                        // defaultCountry.
                        addressCountry = Country(
                            state.user.address.code,
                            state.user.address.country
                        )
                        // An edit sends the program too: it keeps the user's own.
                        programType = state.user.program

                        // When this changes the checkbox's value, the listener set earlier runs
                        // and updates the delivery section's visibility again.
                        rootView.findViewById<CheckBox>(R.id.deliveryAddressToggleCb)
                            .isChecked = state.user.deliveryAddress != null

                        // Delivery fields and deliveryCountry are touched only when the profile
                        // has a delivery address. Otherwise deliveryCountry keeps its earlier
                        // value.
                        state.user.deliveryAddress?.let {
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_street_edittext_delivery)
                                .setTextValue(it.street)
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_street_number_edittext_delivery)
                                .setTextValue(it.number ?: "")
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_zip_edittext_delivery)
                                .setTextValue(it.zip)
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_town_edittext_delivery)
                                .setTextValue(it.city)
                            rootView.findViewById<AppCompatEditText>(R.id.registration_item_country_edittext_delivery)
                                .setTextValue(it.country)
                            deliveryCountry = Country(
                                it.code,
                                it.country
                            )
                        }

                        // The two radios follow the stored method. A method that is neither EMAIL
                        // nor LETTER leaves both unchecked.
                        rootView.findViewById<View>(R.id.registration_item_invioce_email)
                            .findViewById<RadioButton>(R.id.invoiceRadioBtn).isChecked =
                            state.user.invoice == DeliveryMethod.EMAIL

                        rootView.findViewById<View>(R.id.registration_item_invioce_post)
                            .findViewById<RadioButton>(R.id.invoiceRadioBtn).isChecked =
                            state.user.invoice == DeliveryMethod.LETTER
                    }

                    // Hint animation is turned back on only after all the values above have been
                    // written.
                    hintLayouts.forEach {
                        it.isHintAnimationEnabled = true
                    }
                }

                // Every mode gets this watcher on the licence-plate field, built by
                // rootView.toClearIssuesWatcher().
                rootView.findViewById<AppCompatEditText>(R.id.registration_item_lpn_edittext)
                    .addTextChangedListener(rootView.toClearIssuesWatcher())

                // Runs after each branch has set the toolbar title, so the toolbar is installed
                // with its title for the mode.
                rootView.setToolbar(rootView.findViewById<Toolbar>(R.id.registration_toolbar))
                // The RFID field exists only in a profile edit, where it was also disabled above.
                rootView.findViewById<TextInputLayout>(R.id.registration_item_rfid_textinput)
                    .setVisible(state is RegistrationMode.EditUser)
                // Shown only when editing a pending user's profile.
                rootView.findViewById<FrameLayout>(R.id.registration_edit)
                    .setVisible(state is RegistrationMode.EditUser && state.user.isPendingUser)

                // Runs after the name or company focus requests in the edit fill. When this frame
                // can take focus, it ends up holding it.
                rootView.findViewById<FrameLayout>(R.id.registration_edit).requestFocus()

                rootView.findViewById<View>(R.id.registration_header_basic)
                    .findViewById<TextView>(R.id.headingLabelTextLbl).text =
                        rootView.getString(R.string.registration_basic_title)
                rootView.findViewById<View>(R.id.registration_header_basic)
                    .findViewById<View>(R.id.registration_header_divider).hide()

                rootView.findViewById<View>(R.id.registration_header_address)
                    .findViewById<TextView>(R.id.headingLabelTextLbl).text =
                        rootView.getString(R.string.registration_basic_address)
                rootView.findViewById<View>(R.id.registration_header_address)
                    .findViewById<View>(R.id.registration_header_divider).hide()

                rootView.findViewById<TextView>(R.id.termsHeader).text =
                    rootView.getString(R.string.registration_basic_terms)
                rootView.findViewById<TextView>(R.id.programHeader).text =
                    rootView.getString(R.string.registration_basic_program)
                rootView.findViewById<TextView>(R.id.invoiceHeader).text =
                    rootView.getString(R.string.registration_basic_invoice)

                // Sets the email and post radio labels for every mode. In EditUser mode these are
                // the same labels assigned earlier.
                rootView.findViewById<View>(R.id.registration_item_invioce_email)
                    .findViewById<TextView>(R.id.radioLabelTextLbl).text =
                    rootView.getString(R.string.registration_basic_invoice_email)
                rootView.findViewById<View>(R.id.registration_item_invioce_email)
                    .findViewById<LinearLayout>(R.id.registration_radio_layout).setOnClickListener {
                        rootView.findViewById<RadioButton>(R.id.invoiceRadioBtn).isChecked = true
                    }
                rootView.findViewById<View>(R.id.registration_item_invioce_post)
                    .findViewById<TextView>(R.id.radioLabelTextLbl).text =
                    rootView.getString(R.string.registration_basic_invoice_post)
                rootView.findViewById<View>(R.id.registration_item_invioce_post)
                    .findViewById<LinearLayout>(R.id.registration_radio_layout).setOnClickListener { }

                // Each extra is applied only when present and when prefillEnabled is true. These
                // lines run after the EditUser fill, so a present extra would overwrite that
                // value. openEditRegistration does not put these extras.
                rootView.stringExtra("REGISTRATION_NAME", null)?.takeIf { prefillEnabled }?.also {
                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_name_edittext)
                        .setTextValue(it)
                }
                rootView.stringExtra("REGISTRATION_SURNAME", null)?.takeIf { prefillEnabled }?.also {
                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_surname_edittext)
                        .setTextValue(it)
                }
                rootView.stringExtra("REGISTRATION_EMAIL", null)?.takeIf { prefillEnabled }?.also {
                    rootView.findViewById<AppCompatEditText>(R.id.registration_item_email_edittext)
                        .setTextValue(it)
                }

                // Email is always required. Company name and ICO are required for Company and
                // for an EditUser without both names. Every other case requires name and surname.
                // For example, EditUser with firstName "A" and lastName null needs email, company
                // and ICO.
                val requiredFields: List<Pair<TextInputLayout, AppCompatEditText>> =
                    listOf(
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_email_textinput) to rootView.findViewById<AppCompatEditText>(
                            R.id.registration_item_email_edittext
                        )
                    ) +
                            if (state !is RegistrationMode.Individual && !(state is RegistrationMode.EditUser && state.user.firstName != null && state.user.lastName != null))
                                listOf(
                                    rootView.findViewById<TextInputLayout>(R.id.registration_item_company_textinput) to rootView.findViewById<AppCompatEditText>(
                                        R.id.registration_item_company_edittext
                                    ),
                                    rootView.findViewById<TextInputLayout>(R.id.registration_item_ico_textinput) to rootView.findViewById<AppCompatEditText>(
                                        R.id.registration_item_ico_edittext
                                    )
                                )
                            else
                                listOf(
                                    rootView.findViewById<TextInputLayout>(R.id.registration_item_name_textinput) to rootView.findViewById<AppCompatEditText>(
                                        R.id.registration_item_name_edittext
                                    ),
                                    rootView.findViewById<TextInputLayout>(R.id.registration_item_surname_textinput) to rootView.findViewById<AppCompatEditText>(
                                        R.id.registration_item_surname_edittext
                                    )
                                )

                // Birthdate is required only for a new individual registration, the Individual case,
                // matching the field being hidden in the other modes.
                val billingFields: List<Pair<TextInputLayout, AppCompatEditText>> =
                    requiredFields +
                            if (state is RegistrationMode.Individual)
                                listOf(
                                    rootView.findViewById<TextInputLayout>(R.id.registration_item_birthdate_textinput) to rootView.findViewById<AppCompatEditText>(
                                        R.id.registration_item_birthdate_edittext
                                    )
                                )
                            else
                                listOf()

                // Phone and the main address fields are required in every mode, on top of the
                // billing fields.
                val mandatoryFields = billingFields +
                        listOf(
                            rootView.findViewById<TextInputLayout>(R.id.registration_item_phone_textinput) to rootView.findViewById<AppCompatEditText>(
                                R.id.registration_item_phone_edittext
                            ),
                            rootView.findViewById<TextInputLayout>(R.id.registration_item_street_textinput) to rootView.findViewById<AppCompatEditText>(
                                R.id.registration_item_street_edittext
                            ),
                            rootView.findViewById<TextInputLayout>(R.id.registration_item_street_number_textinput) to rootView.findViewById<AppCompatEditText>(
                                R.id.registration_item_street_number_edittext
                            ),
                            rootView.findViewById<TextInputLayout>(R.id.registration_item_zip_textinput) to rootView.findViewById<AppCompatEditText>(
                                R.id.registration_item_zip_edittext
                            ),
                            rootView.findViewById<TextInputLayout>(R.id.registration_item_town_textinput) to rootView.findViewById<AppCompatEditText>(
                                R.id.registration_item_town_edittext
                            )
                        )

                // Delivery fields stay in a separate list. Together with the mandatory fields they
                // get a ClearInputErrorWatcher, and they are passed to the submit listener as an
                // argument of their own.
                val deliveryFields: List<Pair<TextInputLayout, AppCompatEditText>> =
                    listOf(
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_street_textinput_delivery) to rootView.findViewById<AppCompatEditText>(
                            R.id.registration_item_street_edittext_delivery
                        ),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_street_number_textinput_delivery) to rootView.findViewById<AppCompatEditText>(
                            R.id.registration_item_street_number_edittext_delivery
                        ),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_zip_textinput_delivery) to rootView.findViewById<AppCompatEditText>(
                            R.id.registration_item_zip_edittext_delivery
                        ),
                        rootView.findViewById<TextInputLayout>(R.id.registration_item_town_textinput_delivery) to rootView.findViewById<AppCompatEditText>(
                            R.id.registration_item_town_edittext_delivery
                        )
                    )

                (mandatoryFields + deliveryFields).forEach { pair ->
                    pair.second.addTextChangedListener(ClearInputErrorWatcher(pair))
                }

                // The bottom card acts as the submit button. Its listener receives the decoded
                // mode, the mandatory list, the root view and the delivery list.
                rootView.findViewById<CardView>(R.id.registration_bottom)
                    .setOnClickListener(
                        RegistrationSubmitClickListener(state, mandatoryFields, rootView, deliveryFields)
                    )
            } ?: rootView.showEmpty()
    }
}

/**
 * Opens the form in edit mode. The whole user is serialized into OPEN_REGISTRATION_TYPE as JSON
 * and rebuilt by attachRegistration's gson.fromJson call. No name, surname or email extras are
 * added, so prefill does not apply.
 */
fun View.openEditRegistration(user: User) {
    context.startActivity(
        Intent(
            context,
            RegistrationAndEditActivity::class.java
        ).apply {
            putExtra("OPEN_REGISTRATION_TYPE", gson.toJson(RegistrationJson(RegistrationMode.EditUser(user))))
        }
    )
}

/**
 * Opens the form for a new registration. Name, surname, email and bearer are added as extras only
 * when they are non-null. The mode is always written to OPEN_REGISTRATION_TYPE, the key
 * attachRegistration decodes.
 */
fun View.openRegistration(
    name: String? = null,
    surname: String? = null,
    email: String? = null,
    bearer: String? = null,
    registrationType: RegistrationMode
) {
    context.startActivity(
        Intent(
            context,
            RegistrationAndEditActivity::class.java
        ).apply {
            name?.also {
                putExtra("REGISTRATION_NAME", it)
            }
            surname?.also {
                putExtra("REGISTRATION_SURNAME", it)
            }
            email?.also {
                putExtra("REGISTRATION_EMAIL", it)
            }
            bearer?.also {
                putExtra("REGISTRATION_BEARER", it)
            }
            // Wraps the mode in RegistrationJson, the type attachRegistration asks gson to decode
            // before reading its state.
            putExtra("OPEN_REGISTRATION_TYPE", gson.toJson(RegistrationJson(registrationType)))
        }
    )
}
