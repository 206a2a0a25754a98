/*
 * Fixed set of four roaming types that a value can take.
 */
package app.charging

enum class RoamingType {
    EON,
    HOME_ROAMING,
    FOREIGN_ROAMING,
    PARTNER_ROAMING
}
