/*
 * Groups watt-hours and a total with private and public charging cost breakdowns.
 */
package app.charging

import app.charging.PrivateChargingCosts as ChargingCosts

data class Costs(
    val wattHours: Int,
    val total: Int,
    val privateCharging: ChargingCosts,
    val publicCharging: PublicChargingCosts
)
