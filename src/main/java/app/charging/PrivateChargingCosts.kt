/*
 * Holds integer amounts for total, low-tariff and high-tariff charging, plus watt-hours.
 */
package app.charging

data class PrivateChargingCosts(
    val totalCharging: Int,
    val lowTariffCharging: Int,
    val highTariffCharging: Int,
    val wattHours: Int,
)
