/*
 * Lists the two delivery methods available: email or letter.
 */
package app.charging

enum class DeliveryMethod {
    EMAIL,
    LETTER
}
