package app.charging

import sk.zse.drive.R

/**
 * A station as the map, the lists and the search show it: available is the count of free connectors.
 */
data class Station(
    val id: StationId,
    val name: String,
    val location: GeoLocation,
    val address: StationAddress,
    val available: Int,
    val contractor: ProviderType
) {
    val icon: Int
        get() = when (contractor) {
            ProviderType.EON -> if (available == 0) R.drawable.ic_pin_zse_grey else R.drawable.ic_pin_zse_red
            else -> if (available == 0) R.drawable.ic_pin_grey else R.drawable.ic_pin_red
        }
    val iconRes get() = icon
}
