/*
 * Pairs an EVSE id with a connector id, and either of them may be null.
 */
package ui.station

import app.charging.ConnectorId
import app.charging.EvseId

class EvseIdWithConnectorIdWrapper (
    val evseId: EvseId?,
    val connectorId: ConnectorId?
)
