/*
 * Turns the backend's station, connector, search and distance JSON into the app's data classes.
 * The small parsers for location, address, connector type and connector detail are reused by the
 * bigger ones. parseStation feeds both the station list and the search, and parseConnectorDetail
 * feeds both the station detail and the validation answer. Fields read with getString, getInt,
 * getDouble or getBoolean are treated as required. Fields read with the OrNull forms may be
 * absent, and a missing optional list becomes an empty one through orEmpty.
 */
package app.charging

import app.http.JsonNode
import app.http.child
import app.http.getBoolean
import app.http.getDouble
import app.http.getInt
import app.http.getList
import app.http.getListOrNull
import app.http.getString
import app.http.getStringOrNull
import app.http.isNotNull
import com.google.android.gms.maps.model.LatLng

// Parsers of the station answers; the keys are the fields of the classes they fill.

fun parseGeoLocation(json: JsonNode): GeoLocation =
    GeoLocation(json.child("latitude").getDouble(), json.child("longitude").getDouble())

fun parseStationAddress(json: JsonNode): StationAddress = StationAddress(
    json.child("street").getStringOrNull(),
    json.child("houseNumber").getStringOrNull(),
    json.child("city").getStringOrNull(),
    json.child("region").getStringOrNull(),
    json.child("country").getStringOrNull()
)

/**
 * The contractor string must spell a ProviderType name exactly, since valueOf looks it up by name;
 * parseStationDetail and parseValidation use the same lookup.
 */
fun parseStation(json: JsonNode): Station = Station(
    id = StationId(json.child("id").getString()),
    name = json.child("name").getString(),
    location = parseGeoLocation(json.child("location")),
    address = parseStationAddress(json.child("address")),
    available = json.child("available").getInt(),
    contractor = ProviderType.valueOf(json.child("contractor").getString())
)

/**
 * The list sits under a "stations" key of the answer, not at its root.
 */
fun parseStations(json: JsonNode): List<Station> = json.child("stations").getList().map(::parseStation)

/**
 * A connector type without a "compatible" list gets an empty list, not null.
 */
fun parseConnectorType(json: JsonNode): ConnectorType = ConnectorType(
    id = ConnectorId(json.child("id").getString()),
    name = json.child("name").getString(),
    scheme = json.child("scheme").getStringOrNull(),
    compatible = json.child("compatible").getListOrNull()?.map { it.getString() }.orEmpty()
)

fun parseConnectorTypes(json: JsonNode): List<ConnectorType> = json.child("connectorTypes").getList().map(::parseConnectorType)

// A state this app doesn't know is UNKNOWN.
fun parseConnectorDetail(json: JsonNode): ConnectorDetail = ConnectorDetail(
    id = ConnectorId(json.child("id").getString()),
    state = ConnectorStatus.entries.firstOrNull { it.name == json.child("state").getStringOrNull() } ?: ConnectorStatus.UNKNOWN,
    evseId = EvseId(json.child("evseId").getString()),
    isSubscribed = json.child("isSubscribed").getBoolean(),
    pricing = json.child("pricing").getList().map { ConnectorPricing(it.child("name").getString(), it.child("value").getString()) },
    type = parseConnectorType(json.child("type"))
)

/**
 * Unlike a list entry, the detail carries every connector with its state and pricing, and a rating
 * built from count and average in a nested "rating" object. A missing places list becomes empty.
 */
fun parseStationDetail(json: JsonNode): StationDetail = StationDetail(
    id = StationId(json.child("id").getString()),
    name = json.child("name").getString(),
    note = json.child("note").getStringOrNull(),
    cover = json.child("cover").getStringOrNull(),
    openingHours = json.child("openingHours").getStringOrNull(),
    location = parseGeoLocation(json.child("location")),
    canUserCharge = json.child("canUserCharge").getBoolean(),
    address = parseStationAddress(json.child("address")),
    connectors = json.child("connectors").getList().map(::parseConnectorDetail),
    contractor = ProviderType.valueOf(json.child("contractor").getString()),
    rating = StationRating(json.child("rating").child("count").getInt(), json.child("rating").child("average").getDouble()),
    places = json.child("places").getListOrNull()?.map {
        // Each nearby place has its own id and coordinates; its name and photo may be null, and
        // its types default to an empty list.
        StationPlace(
            id = it.child("id").getString(),
            name = it.child("name").getStringOrNull(),
            latitude = it.child("latitude").getDouble(),
            longitude = it.child("longitude").getDouble(),
            types = it.child("types").getListOrNull()?.map { type -> type.getString() }.orEmpty(),
            photo = it.child("photo").getStringOrNull()
        )
    }.orEmpty()
)

/**
 * The station of the connector and, for a logged-in session, the user as the backend knows it now.
 */
fun parseValidation(json: JsonNode): Pair<ValidateStationDetail, User?> {
    // The station fields sit under "station", while "user" is its sibling at the root of the
    // answer.
    val station = json.child("station")
    // The user is parsed only when the "user" node is present and not null; otherwise the second
    // half of the pair is null.
    return ValidateStationDetail(
        id = StationId(station.child("id").getString()),
        name = station.child("name").getString(),
        location = parseGeoLocation(station.child("location")),
        contractor = ProviderType.valueOf(station.child("contractor").getString()),
        address = parseStationAddress(station.child("address")),
        connectors = station.child("connectors").getList().map(::parseConnectorDetail),
        canUserCharge = station.child("canUserCharge").getBoolean()
    ) to json.child("user").takeIf { it.isNotNull() }?.let { parseUser(it) }
}

fun parsePlace(json: JsonNode): Place {
    // The viewport corners use the keys latitude and longitude, while the place's own position
    // uses lat and lon.
    fun corner(node: JsonNode) = LatLng(node.child("latitude").getDouble(), node.child("longitude").getDouble())
    return Place(
        id = json.child("id").getString(),
        name = json.child("name").getString(),
        lat = json.child("lat").getDouble(),
        lon = json.child("lon").getDouble(),
        formattedAddress = json.child("formattedAddress").getString(),
        viewPort = PlacesViewport(corner(json.child("viewPort").child("northEast")), corner(json.child("viewPort").child("southWest")))
    )
}

/**
 * Both lists are read with getList rather than getListOrNull, so the answer must carry "places"
 * and "stations" even when one is empty.
 */
fun parseSearch(json: JsonNode): Search = Search(
    places = json.child("places").getList().map(::parsePlace),
    stations = json.child("stations").getList().map(::parseStation)
)

/**
 * Origin and destination come from the caller, not from the answer; distance and duration stay the
 * strings the backend sends.
 */
fun parseDistance(origin: GeoLocation, destination: GeoLocation, json: JsonNode): Distance =
    Distance(origin, destination, json.child("distance").getString(), json.child("duration").getString())
