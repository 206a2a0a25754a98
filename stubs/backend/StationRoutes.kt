// Stand-in backend (see Backend.kt): stations, connector types, the search, distances and ratings.
// Tables (seed.json): "stations" (with their connectors, each naming its type, current and tariff),
// "connectorTypes", "stationTariffs", "places" (what the search finds besides stations); "ratings"
// holds the ratings sent.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.Normalizer
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

fun Backend.stationRoutes() {
    // The stations of the circle that pass the filter, nearest first. Within a criterion any value
    // will do; every criterion given must be met.
    route("GET", "v4.3/stations") {
        val lat = query["lat"]?.toDoubleOrNull() ?: return@route error(400, "No lat")
        val lon = query["lon"]?.toDoubleOrNull() ?: return@route error(400, "No lon")
        val radius = query["radius"]?.toDoubleOrNull() ?: return@route error(400, "No radius")
        fun criterion(name: String) = query[name].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        val categories = criterion("categories")
        val types = criterion("connectorTypes")
        val providers = criterion("providers")
        val stations = backend.table("stations").values
            .filter { stationMetres(lat, lon, it) <= radius }
            .filter { providers.isEmpty() || it.field("roaming") in providers }
            .filter { station -> categories.isEmpty() || station.stationConnectors().any { it.field("current") in categories } }
            .filter { station -> types.isEmpty() || station.stationConnectors().any { it.field("type") in types } }
            .sortedBy { stationMetres(lat, lon, it) }
            .take(query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
        ok(json("stations" to stations.map { it.asListed() }))
    }

    route("GET", "v4.3/stations/{id}") {
        val station = backend.table("stations")[params["id"]] ?: return@route error(404, "No such station")
        ok(station.asListed().apply {
            listOf("note", "cover", "openingHours", "rating", "places").forEach { key -> station[key]?.let { add(key, it) } }
            add("connectors", JsonArray().apply { station.stationConnectors().forEach { add(backend.connectorShown(it)) } })
            addProperty("canUserCharge", canCharge(station))
        })
    }

    // A session's check before it charges: the station of the EVSE (with only the connector asked
    // for, when one is), whether this session may charge there, and the user as he is now.
    route("POST", "v4.3/connectors/validate") {
        if (session == null) return@route error(401, "Unknown bearer")
        val evseId = body.field("evseId") ?: return@route error(400, "No evseId")
        val connectorId = body.field("connectorId")
        val station = backend.table("stations").values.firstOrNull { station -> station.stationConnectors().any { it.field("evseId") == evseId } }
            ?: return@route error(404, "No such EVSE")
        val connectors = station.stationConnectors().filter { it.field("evseId") == evseId && (connectorId == null || it.field("id") == connectorId) }
        if (connectors.isEmpty()) return@route error(404, "No such connector")
        if (connectors.all { it.field("state") == "BUSY" }) return@route error(409, "Already charging")
        val shown = json("id" to station.field("id"), "name" to station.field("name"), "location" to station["location"],
            "contractor" to station.field("contractor"), "address" to station["address"],
            "connectors" to connectors.map { backend.connectorShown(it) }, "canUserCharge" to canCharge(station))
        ok(json("station" to shown, "user" to user?.deepCopy()?.apply { remove("password") }))
    }

    // Straight over the ground; the time at an average 60 km/h.
    route("GET", "v4.3/distance") {
        val (from, to) = listOf("origin", "destination").map { name ->
            query[name]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 2 } ?: return@route error(400, "No $name")
        }
        val km = groundMetres(from[0], from[1], to[0], to[1]) / 1000
        ok(json("distance" to String.format(Locale.US, "%.1f km", km), "duration" to "${km.roundToInt()} min"))
    }

    route("POST", "v4.3/stations/{id}/rating") {
        if (session == null) return@route error(401, "Unknown bearer")
        val station = backend.table("stations")[params["id"]] ?: return@route error(404, "No such station")
        val marks = listOf("locality", "functionality", "clean").map { body[it]?.asInt ?: 0 }
        if (marks.any { it !in 1..5 }) return@route error(400, "Marks go from 1 to 5")
        val id = backend.newId()
        backend.table("ratings")[id] = json("id" to id, "station" to station.field("id"), "by" to (user?.field("email") ?: session?.field("id")),
            "locality" to marks[0], "functionality" to marks[1], "clean" to marks[2])
        val rating = station.getAsJsonObject("rating")
        val count = rating["count"].asInt
        rating.addProperty("average", (rating["average"].asDouble * count + marks.average()) / (count + 1))
        rating.addProperty("count", count + 1)
        ok()
    }

    route("GET", "v4.3/connectors/types") {
        ok(json("connectorTypes" to backend.table("connectorTypes").values.sortedBy { it.field("id") }))
    }

    // Places and stations whose name (or a place's address, a station's street or city) holds the
    // words, without regard to case or accents, nearest first; no words: the nearest stations.
    route("GET", "v4.3/search") {
        val lat = query["lat"]?.toDoubleOrNull() ?: 0.0
        val lon = query["lon"]?.toDoubleOrNull() ?: 0.0
        val words = plainWords(query["query"].orEmpty())
        fun JsonObject.matches(vararg fields: String?) = words.isNotBlank() && fields.any { plainWords(it.orEmpty()).contains(words) }
        val places = backend.table("places").values.filter { it.matches(it.field("name"), it.field("formattedAddress")) }
            .sortedBy { groundMetres(lat, lon, it["lat"].asDouble, it["lon"].asDouble) }
        val address = { station: JsonObject -> station.getAsJsonObject("address") }
        val stations = backend.table("stations").values
            .filter { words.isBlank() || it.matches(it.field("name"), address(it).field("street"), address(it).field("city")) }
            .sortedBy { stationMetres(lat, lon, it) }
            .take(if (words.isBlank()) 10 else Int.MAX_VALUE)
        ok(json("places" to places, "stations" to stations.map { it.asListed() }))
    }
}

/** Roaming stations are charged through their operator; members-only ones by users with an account. */
private fun Call.canCharge(station: JsonObject) =
    station.field("contractor") != "ROAMING" && (station["membersOnly"]?.asBoolean != true || user != null)

/** A station as lists show it: how many of its connectors are free, no details. */
private fun JsonObject.asListed() = json("id" to field("id"), "name" to field("name"), "location" to get("location"),
    "address" to get("address"), "contractor" to field("contractor"),
    "available" to stationConnectors().count { it.field("state") == "AVAILABLE" })

/** A connector with its type and tariff written out. */
private fun Backend.connectorShown(connector: JsonObject) = json("id" to connector.field("id"), "evseId" to connector.field("evseId"),
    "state" to connector.field("state"), "isSubscribed" to false,
    "pricing" to table("stationTariffs")[connector.field("tariff")]?.get("pricing"),
    "type" to table("connectorTypes")[connector.field("type")])

private fun JsonObject.stationConnectors(): List<JsonObject> = getAsJsonArray("connectors").map { it.asJsonObject }

private fun JsonObject.field(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

private fun stationMetres(lat: Double, lon: Double, station: JsonObject) = station.getAsJsonObject("location")
    .let { groundMetres(lat, lon, it["latitude"].asDouble, it["longitude"].asDouble) }

/** Metres between two points on the earth. */
private fun groundMetres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(a))
}

/** Lower case without accents, so "zilina" finds "Žilina". */
private fun plainWords(text: String) = Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
