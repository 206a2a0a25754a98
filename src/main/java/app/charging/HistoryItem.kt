/*
 * Holds one history record: energy, start and end times, total price beside separate charging and
 * parking prices, station, and optional car, card and link.
 */
package app.charging

data class HistoryItem(
    val wattHours: Long,
    val isPrivate: Boolean,
    val tariffType: TariffType,
    val car: HistoryCar?,
    val startTime: Long,
    val endTime: Long,
    val price: Double,
    val link: String?,
    val station: HistoryStation,
    val card: Card?,
    val program: ProgramType,
    val chargingPrice: Double,
    val parkingPrice: Double
)
