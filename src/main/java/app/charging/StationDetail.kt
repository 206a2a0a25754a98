/*
 * Details of one charging station, with the map pin drawable derived from its connectors and
 * contractor.
 */
package app.charging

import sk.zse.drive.R

data class StationDetail(val id: StationId,
                         val name: String,
                         val note: String?,
                         val cover: String?,
                         val openingHours: String?,
                         val location: GeoLocation,
                         val canUserCharge: Boolean,
                         val address: StationAddress,
                         val connectors: List<ConnectorDetail>,
                         val contractor: ProviderType,
                         val rating: StationRating,
                         val places: List<StationPlace>) {

    /**
     * Gives a grey pin when no connector is AVAILABLE and a red pin otherwise.
     */
    fun pinIcon(): Int {
        // Only AVAILABLE counts, so connectors in any other state leave the pin grey.
        val availableConnectors = connectors.filter { it.state == ConnectorStatus.AVAILABLE }

        // EON uses the ZSE pin set; e.g. EON with one available connector gives ic_pin_zse_red,
        // while another contractor with none gives ic_pin_grey.
        return when (contractor) {
            ProviderType.EON -> if (availableConnectors.isEmpty()) R.drawable.ic_pin_zse_grey
            else R.drawable.ic_pin_zse_red
            else -> if (availableConnectors.isEmpty()) R.drawable.ic_pin_grey
            else R.drawable.ic_pin_red
        }
    }
}
