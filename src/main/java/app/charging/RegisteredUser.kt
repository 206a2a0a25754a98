/*
 * Holds a registered user's contact data; phone, email and address are required.
 */
package app.charging

import core.Address

data class RegisteredUser(
    val firstName: String?,
    val lastName: String?,
    val address: Address,
    val phone: String,
    val organization: String?,
    val bid: String?,
    val email: String,
)
