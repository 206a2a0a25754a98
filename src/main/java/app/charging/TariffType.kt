/*
 * Lists three tariff kinds: low, high and public.
 */
package app.charging

enum class TariffType {
    LOW_TARIFF,
    HIGH_TARIFF,
    PUBLIC,
}
