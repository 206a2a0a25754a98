/*
 * Holds the low-tariff start and end as plain strings, with the tariff type.
 */
package app.charging

data class PrivateStationTariff(
    val lowTariffFrom: String,
    val lowTariffTo: String,
    val type: TariffType
)
