/*
 * Holds one user's registration details as an immutable value: names, postal and optional delivery
 * addresses, contact details, organization and tax identifiers, invoice delivery method, vehicle
 * data and consent flags.
 */
package core

import androidx.annotation.Keep
import app.charging.DeliveryMethod

@Keep
data class RegisterUser(
    val firstName: String?,
    val lastName: String?,
    val address: Address,
    val deliveryAddress: Address?,
    val phone: String,
    val organization: String?,
    val type: String = "CUSTOM",
    val bid: String?,
    val vat: String?,
    val taxID: String?,
    val license: String?,
    val invoice: DeliveryMethod,
    val program: String,
    val email: String,
    val birthdate: String?,
    val hasElectricVehicle: String,
    val carID: String?,
    val newsletterConsent: Boolean?,
    val marketingConsent: RegisterMarketingConsent?,
    val termsAndConditions: Boolean,
    val privacyPolicy: Boolean,
    val gender: String?
)
