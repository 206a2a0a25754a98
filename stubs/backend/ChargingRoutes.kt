// Stand-in backend (see Backend.kt): charging sessions, their status and history, the user's own
// wallbox and its low tariff, and the payment that starts a charging for a user without a contract.
// A session is kept in table "chargingSessions" under its owner (the user's e-mail, else the bearer
// token); its energy grows with the time since it started. Stopped, it becomes a history item of
// table "chargingHistory" and, for a user, a not-paid invoice of table "invoices".
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Calendar

/** Power of a charging, in watts: a connector's "power" (kW) where the station data gives one. */
private const val DEFAULT_POWER_W = 11_000.0

/** Price of a kWh, in cents. */
private const val CENTS_PER_KWH = 35.0

/** A prepaid user's credit for a year, in cents. */
private const val PREPAID_CREDIT_CENTS = 5000L

fun Backend.chargingRoutes() {
    route("POST", "v4.3/charging/start") {
        val owner = owner() ?: return@route error(401, "Unknown token")
        if (table("chargingSessions")[owner] != null) return@route error(403, "A charging of yours is running")
        val evseId = body.string("evseId") ?: return@route error(400, "evseId is required")
        val connectorId = body.string("connectorId") ?: return@route error(400, "connectorId is required")
        val (station, connector) = backend.findConnector(evseId, connectorId) ?: return@route error(404, "No such connector")
        if (table("chargingSessions").values.any { it.string("evseId") == evseId && it.string("connectorId") == connectorId })
            return@route error(409, "The connector is charging")
        val car = body.string("carId")?.let { id -> user?.getAsJsonArray("cars")?.map { it.asJsonObject }?.firstOrNull { it.string("id") == id } }
        val started = System.currentTimeMillis()
        table("chargingSessions")[owner] = json(
            "id" to newId(), "owner" to owner, "email" to user?.string("email"), "evseId" to evseId, "connectorId" to connectorId,
            "startOfCharging" to started, "isPrivate" to (user?.string("privateStation") == station.string("id"))
        ).apply {
            add("station", station)
            add("connector", connector)
            car?.let { add("car", historyCar(it)) }
        }
        ok(json("dateTime" to started, "notificationDelay" to 3600))
    }

    route("GET", "v4.3/charging/status") {
        val owner = owner() ?: return@route error(401, "Unknown token")
        val session = table("chargingSessions")[owner] ?: return@route error(404, "No charging runs")
        ok(JsonObject().apply {
            add("charging", charging(session))
            addProperty("notificationDelay", 3600)
        })
    }

    route("POST", "v4.3/charging/stop") {
        val owner = owner() ?: return@route error(401, "Unknown token")
        val session = table("chargingSessions")[owner]
            ?.takeIf { it.string("evseId") == body.string("evseId") && (body.string("connectorId") ?: it.string("connectorId")) == it.string("connectorId") }
            ?: return@route error(404, "No such charging runs")
        table("chargingSessions").remove(owner)
        // Its receipt: a PDF this backend serves.
        val item = historyItem(session, user).apply { addProperty("link", "${baseUrl}receipts/${newId()}.pdf") }
        table("chargingHistory")[newId()] = item.deepCopy().apply { addProperty("owner", owner); addProperty("kind", chargingKind(session)) }
        session.string("email")?.let { email ->
            val id = newId()
            table("invoices")[id] = json(
                "id" to id, "createdAt" to item["endTime"].asLong, "invoiceNumber" to "INV-${item["endTime"].asLong}",
                "price" to Math.round(item["price"].asDouble) / 100.0, "invoiceState" to "NOTPAID", "userEmail" to email
            )
        }
        ok(item)
    }

    route("GET", "v4.3/charging/history") {
        val owner = owner() ?: return@route error(401, "Unknown token")
        val month = query["month"]?.toInt() ?: return@route error(400, "month is required")
        val year = query["year"]?.toInt() ?: return@route error(400, "year is required")
        val items = table("chargingHistory").values.filter { row ->
            val end = Calendar.getInstance().apply { timeInMillis = row["endTime"].asLong }
            row.string("owner") == owner && end.get(Calendar.MONTH) + 1 == month && end.get(Calendar.YEAR) == year
        }.sortedByDescending { it["endTime"].asLong }.map { row -> row.deepCopy().apply { remove("owner"); addProperty("kind", kindOf(row)) } }
        fun sum(items: List<JsonObject>, key: String) = items.sumOf { it[key].asDouble }.toInt()
        val private = items.filter { it["isPrivate"].asBoolean }
        val public = items - private.toSet()
        ok(JsonObject().apply {
            addProperty("hasPrivateCharging", private.isNotEmpty())
            add("consumption", JsonArray().apply { items.forEach(::add) })
            addProperty("updated", System.currentTimeMillis())
            add("costs", json("wattHours" to sum(items, "wattHours"), "total" to sum(items, "price")).apply {
                add("privateCharging", json(
                    "totalCharging" to sum(private, "price"), "wattHours" to sum(private, "wattHours"),
                    "lowTariffCharging" to sum(private.filter { it.string("tariffType") == "LOW_TARIFF" }, "price"),
                    "highTariffCharging" to sum(private.filter { it.string("tariffType") == "HIGH_TARIFF" }, "price")
                ))
                fun part(kind: String) = sum(public.filter { it.string("kind") == kind }, "chargingPrice")
                add("publicCharging", json(
                    "total" to sum(public, "price"), "wattHours" to sum(public, "wattHours"), "totalCharging" to sum(public, "chargingPrice"),
                    "chargingAC" to part("AC"), "chargingDC" to part("DC"), "chargingUFC" to part("UFC"), "roaming" to part("ROAMING"),
                    "parking" to sum(public, "parkingPrice"), "reservation" to 0, "other" to 0
                ))
            })
            items.forEach { it.remove("kind") }
            user?.takeIf { it.bool("prepaid") == true }?.let { add("prepaid", prepaid(owner)) }
        })
    }

    // The user's wallbox is the station named by the user's "privateStation".
    route("GET", "v4.3/me/station") {
        val user = user ?: return@route error(401, "Not logged in")
        val station = user.string("privateStation")?.let { table("stations")[it] }
            ?: return@route ok(json("isWaitingForWallbox" to (user.bool("isWaitingForWallboxAssignment") ?: false)))
        val charging = table("chargingSessions").values.map { it.string("evseId") to it.string("connectorId") }.toSet()
        ok(json("isWaitingForWallbox" to false).apply {
            add("station", json("id" to station.string("id"), "name" to (station.string("name") ?: ""), "remoteID" to station.string("id")).apply {
                add("connectors", JsonArray().apply {
                    connectors(station).forEach { c ->
                        val busy = (c.string("evseId") to c.string("id")) in charging
                        add(json("id" to c.string("id"), "evseId" to c.string("evseId"), "state" to if (busy) "BUSY" else "AVAILABLE"))
                    }
                })
            })
            add("tariff", json("lowTariffFrom" to "22:00", "lowTariffTo" to "06:00", "type" to tariffNow()))
        })
    }

    route("PUT", "v4.3/me/low-tariff") {
        val user = user ?: return@route error(401, "Not logged in")
        user.addProperty("isLowerTariffChargingOnly", body.bool("isLowerTariffChargingOnly") ?: false)
        ok()
    }

    // A payment for one charging: its page is on this backend.
    route("POST", "v4.3/payment/init") {
        owner() ?: return@route error(401, "Unknown token")
        val evseId = body.string("evseId") ?: return@route error(400, "evseId is required")
        val connectorId = body.string("connectorId") ?: return@route error(400, "connectorId is required")
        backend.findConnector(evseId, connectorId) ?: return@route error(404, "No such connector")
        if (table("chargingSessions").values.any { it.string("evseId") == evseId && it.string("connectorId") == connectorId })
            return@route error(409, "The connector is charging")
        val id = newId()
        table("payments")[id] = json("id" to id, "evseId" to evseId, "connectorId" to connectorId, "email" to body.string("email"), "state" to "STARTED")
        ok(json("url" to "${baseUrl}payment/charging/$id"))
    }

    route("GET", "receipts/{file}") {
        val item = table("chargingHistory").values.firstOrNull { it.string("link")?.endsWith("/receipts/${params["file"]}") == true }
            ?: return@route error(404, "No such receipt")
        Reply(200, null, "application/pdf", pdfOf("Receipt: ${item["wattHours"].asLong} Wh, ${Math.round(item["price"].asDouble)} cents"))
    }

    route("GET", "payment/charging/{id}") { table("payments")[params["id"]]?.let { ok(it) } ?: error(404, "No such payment") }
}

// A prepaid user's credit: PREPAID_CREDIT_CENTS for the year, less what the user's public chargings
// cost so far.
private fun Call.prepaid(owner: String): JsonObject {
    val spent = backend.table("chargingHistory").values.filter { it.string("owner") == owner && it.bool("isPrivate") != true }.sumOf { it["price"].asDouble }
    val endOfYear = Calendar.getInstance().apply { set(get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59) }.timeInMillis
    return json("total" to PREPAID_CREDIT_CENTS, "balance" to maxOf(0L, PREPAID_CREDIT_CENTS - Math.round(spent)), "validUntil" to endOfYear)
}

// The kind of a public charging, for its share of the month's costs: at a roaming partner's station,
// else by the connector's current (DC, UFC; the rest is AC).
private fun chargingKind(session: JsonObject): String = when {
    session.getAsJsonObject("station").string("contractor") == "ROAMING" -> "ROAMING"
    else -> when (session.getAsJsonObject("connector").string("current")) { "DC" -> "DC"; "UFC" -> "UFC"; else -> "AC" }
}

private fun kindOf(row: JsonObject) = row.string("kind") ?: if (row.getAsJsonObject("station")?.string("contractor") == "ROAMING") "ROAMING" else "AC"

private fun Call.owner(): String? = session?.let { it.string("email") ?: header("Authorization")?.removePrefix("Bearer ") }

private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean

private fun tariffNow() = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).let { if (it >= 22 || it < 6) "LOW_TARIFF" else "HIGH_TARIFF" }

// Stations come from table "stations" (seeded elsewhere): read defensively, each connector under
// "connectors" with its "id" and "evseId" (or the station's own "evseId").
private fun connectors(station: JsonObject): List<JsonObject> =
    (station.get("connectors") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        .map { c -> c.deepCopy().apply { if (c.string("evseId") == null) addProperty("evseId", station.string("evseId") ?: station.string("evseID")) } }

private fun Backend.findConnector(evseId: String, connectorId: String): Pair<JsonObject, JsonObject>? =
    table("stations").values.firstNotNullOfOrNull { station ->
        connectors(station).firstOrNull { it.string("evseId") == evseId && it.string("id") == connectorId }
            ?.let { chargingStation(station) to chargingConnector(it) }
    }

private fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray()

private fun obj(element: JsonElement?): JsonObject? = element as? JsonObject

// The station as the charging status gives it: the fields of the app's station of a charging.
private fun Backend.chargingStation(station: JsonObject) = JsonObject().apply {
    addProperty("id", station.string("id"))
    addProperty("name", station.string("name") ?: station.string("id"))
    add("location", obj(station["location"]) ?: json("latitude" to (station["latitude"]?.asDouble ?: 0.0), "longitude" to (station["longitude"]?.asDouble ?: 0.0)))
    addProperty("contractor", station.string("contractor") ?: "EON")
    add("address", obj(station["address"]) ?: JsonObject())
    add("connectors", JsonArray().apply { connectors(station).forEach { add(chargingConnector(it)) } })
    addProperty("canUserCharge", true)
}

private fun Backend.chargingConnector(connector: JsonObject) = JsonObject().apply {
    addProperty("id", connector.string("id"))
    addProperty("state", connector.string("state") ?: "AVAILABLE")
    addProperty("evseId", connector.string("evseId"))
    addProperty("isSubscribed", false)
    add("pricing", connector["pricing"] as? JsonArray ?: JsonArray())
    val type = row("connectorTypes", connector.string("type")) ?: connector["type"] ?: connector["connectorType"]
    add("type", obj(type)?.deepCopy()?.apply { if (string("name") == null) addProperty("name", string("id")) }
        ?: json("id" to (type?.takeIf { it.isJsonPrimitive }?.asString ?: "TYPE2"), "name" to (type?.takeIf { it.isJsonPrimitive }?.asString ?: "Type 2"), "compatible" to emptyList<String>()))
    connector["power"]?.let { add("power", it) }
}

private fun historyCar(car: JsonObject) = json("id" to car.string("id"), "name" to car.string("name")).apply { add("manufacturer", car["manufacturer"]) }

private fun wattHours(session: JsonObject): Long {
    val power = session.getAsJsonObject("connector")["power"]?.asDouble?.times(1000) ?: DEFAULT_POWER_W
    return ((System.currentTimeMillis() - session["startOfCharging"].asLong) * power / 3_600_000).toLong()
}

private fun charging(session: JsonObject) = JsonObject().apply {
    add("station", session["station"])
    add("connector", session["connector"])
    session["car"]?.let { add("car", it) }
    add("startOfCharging", session["startOfCharging"])
    add("evseId", session["evseId"])
    addProperty("chargedWattHours", wattHours(session))
    add("isPrivate", session["isPrivate"])
}

private fun historyItem(session: JsonObject, user: JsonObject?): JsonObject {
    val wattHours = wattHours(session)
    val price = wattHours * CENTS_PER_KWH / 1000
    val station = session.getAsJsonObject("station")
    val isPrivate = session["isPrivate"].asBoolean
    return json(
        "wattHours" to wattHours, "isPrivate" to isPrivate, "tariffType" to if (isPrivate) tariffNow() else "PUBLIC",
        "startTime" to session["startOfCharging"].asLong, "endTime" to System.currentTimeMillis(),
        "price" to price, "chargingPrice" to price, "parkingPrice" to 0.0, "program" to (user?.string("program") ?: "NOT_REGISTERED")
    ).apply {
        session["car"]?.let { add("car", it) }
        add("station", JsonObject().apply {
            add("id", station["id"])
            add("name", station["name"])
            add("evseID", session["evseId"])
            add("address", station["address"])
            add("location", station["location"])
            add("contractor", station["contractor"])
            add("connectors", JsonArray().apply {
                session.getAsJsonObject("connector").let { c ->
                    add(json("id" to c.string("id"), "evseId" to c.string("evseId"), "contractor" to station.string("contractor")).apply { add("connectorType", c["type"]) })
                }
            })
        })
        user?.getAsJsonArray("cards")?.firstOrNull()?.let { add("card", it) }
    }
}
