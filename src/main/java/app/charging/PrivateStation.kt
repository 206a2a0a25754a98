/*
 * Combines a waiting-for-wallbox flag with optional station info and tariff.
 */
package app.charging

data class PrivateStation(
    val isWaitingForWallbox: Boolean,
    val station: PrivateStationInfo?,
    val tariff: PrivateStationTariff?,
)
