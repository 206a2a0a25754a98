package app.charging

/**
 * Cost and energy of the month's charging at public stations, in cents and Wh: the total, the
 * charging part of it, and the parts by kind (AC, DC, ultra-fast, roaming, parking, reservation,
 * other).
 */
data class PublicChargingCosts(
    val total: Int,
    val wattHours: Int,
    val totalCharging: Int = 0,
    val chargingAC: Int = 0,
    val chargingDC: Int = 0,
    val chargingUFC: Int = 0,
    val roaming: Int = 0,
    val parking: Int = 0,
    val reservation: Int = 0,
    val other: Int = 0,
)
