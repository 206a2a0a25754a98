/*
 * Holds a user profile: names, contact and tax details, billing address with optional delivery
 * address, cars and cards, current program and an optional pending one, invoice delivery method,
 * and account flags.
 */
package app.charging


import core.Address

/**
 * Email, address, terms, privacy, program and invoice method are never null; prepaid is the only
 * nullable flag, so callers must handle its missing case.
 */
data class User(
    val id: String?,
    val lastName: String?,
    val cars: List<Car>,
    val firstName: String?,
    val address: Address,
    val deliveryAddress: Address?,
    val phone: String?,
    val terms: UserTerms,
    val privacy: UserTerms,
    val organisation: String?,
    val program: ProgramType,
    val bid: String?,
    val rfidCard: String?,
    val vat: String?,
    val taxID: String?,
    val email: String,
    val lpn: String?,
    val invoice: DeliveryMethod,
    val pendingProgram: ProgramType?,
    val pendingUser: Boolean,
    val cards: List<Card>,
    val prepaid: Boolean?,
    val firstLogin: Boolean,
    val isLowerTariff: Boolean,
    val ownWallbox: Boolean,
    val isWaitingForWallbox: Boolean,
    val automaticPayments: Boolean,
    val hasInvoiceAccess: Boolean
)
