/*
 * Maps each deeplink case to the string value it carries.
 */
package app.onboarding

enum class DeeplinkType(val deeplink: String) {
    CHARGING("charging"),
    PAYMENT("payment"),
    INVOICE("invoice"),
    REMEMBER_CARD("remember-card")
}
