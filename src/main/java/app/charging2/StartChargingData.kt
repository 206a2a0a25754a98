/*
 * Bundles nullable EVSE, connector and car ids for JSON hand-off between screens.
 */
package app.charging2

import app.charging.CarId
import app.charging.ConnectorId
import app.charging.EvseId

data class StartChargingData(val evseId: EvseId?, val connectorId: ConnectorId?, val carId: CarId?)
