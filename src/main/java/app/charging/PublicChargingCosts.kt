package app.charging

/**
 * Cost and energy of the month's charging at public stations.
 */
data class PublicChargingCosts(
    val total: Int,
    val wattHours: Int,
)
