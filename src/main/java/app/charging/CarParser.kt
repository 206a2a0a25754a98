package app.charging

import app.http.JsonNode
import app.http.child
import app.http.getBooleanOrNull
import app.http.getDoubleOrNull
import app.http.getList
import app.http.getListOrNull
import app.http.getString
import app.http.getStringOrNull

/**
 * A car as the backend sends it, one key for each field of Car: id, name, photo?, capacity?,
 * consumption?, chargeSpeedAC?, chargeSpeedDC?, range?, connectorTypes[] {id, name, scheme?,
 * compatible[]?} and manufacturer {id, name, logo?, createdByUser?}.
 */
fun parseCar(json: JsonNode): Car {
    val manufacturer = json.child("manufacturer")
    return Car(
        id = CarId(json.child("id").getString()),
        name = json.child("name").getString(),
        photo = json.child("photo").getStringOrNull(),
        capacity = json.child("capacity").getDoubleOrNull(),
        consumption = json.child("consumption").getDoubleOrNull(),
        chargeSpeedAC = json.child("chargeSpeedAC").getDoubleOrNull(),
        chargeSpeedDC = json.child("chargeSpeedDC").getDoubleOrNull(),
        range = json.child("range").getDoubleOrNull(),
        connectorTypes = json.child("connectorTypes").getList().map {
            ConnectorType(
                id = ConnectorId(it.child("id").getString()),
                name = it.child("name").getString(),
                scheme = it.child("scheme").getStringOrNull(),
                compatible = it.child("compatible").getListOrNull()?.map { type -> type.getString() }.orEmpty()
            )
        },
        manufacturer = Manufacturer(
            id = manufacturer.child("id").getString(),
            name = manufacturer.child("name").getString(),
            logo = manufacturer.child("logo").getStringOrNull(),
            createdByUser = manufacturer.child("createdByUser").getBooleanOrNull() ?: false
        )
    )
}
