// Stand-in backend (see Backend.kt): car manufacturers and their models (tables "carManufacturers"
// and "carModels" of seed.json), and the cars of a user, kept in the "cars" array of the user's
// object in table "users". A car's keys are the field names of the app's Car: id, name, photo,
// capacity, consumption, chargeSpeedAC, chargeSpeedDC, range, connectorTypes [{id, name, scheme,
// compatible}] and manufacturer {id, name, logo, createdByUser}.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun Backend.carRoutes() {
    route("GET", "v4.3/cars/manufacturers") {
        ok(JsonObject().apply {
            add("manufacturers", JsonArray().apply { table("carManufacturers").values.sortedBy { it["name"].asString }.forEach(::add) })
        })
    }

    route("GET", "v4.3/cars/manufacturers/{id}") {
        table("carManufacturers")[params["id"]] ?: return@route error(404, "No such manufacturer")
        ok(JsonObject().apply {
            add("cars", JsonArray().apply {
                table("carModels").values.filter { it.getAsJsonObject("manufacturer")["id"].asString == params["id"] }
                    .sortedBy { it["name"].asString }.forEach(::add)
            })
        })
    }

    // A car of the catalogue ({carId}), or one the user describes (a car without its id).
    route("POST", "v4.3/me/cars") {
        val user = user ?: return@route error(401, "Not logged in")
        val cars = user.getAsJsonArray("cars") ?: JsonArray().also { user.add("cars", it) }
        val car = if (body.has("carId")) {
            val id = body["carId"].asString
            if (cars.any { it.asJsonObject["id"].asString == id }) return@route error(409, "The car is yours already")
            table("carModels")[id]?.deepCopy() ?: return@route error(404, "No such car")
        } else {
            if (body["name"]?.asString.isNullOrBlank()) return@route error(400, "name is required")
            body.deepCopy().apply {
                addProperty("id", newId())
                if (!has("photo")) add("photo", null)
                add("manufacturer", (getAsJsonObject("manufacturer") ?: JsonObject()).apply {
                    if (get("id")?.asString.isNullOrBlank()) addProperty("id", newId())
                    addProperty("createdByUser", true)
                })
            }
        }
        cars.add(car)
        ok(car)
    }

    route("DELETE", "v4.3/me/cars/{id}") {
        val user = user ?: return@route error(401, "Not logged in")
        val cars = user.getAsJsonArray("cars") ?: JsonArray()
        val car = cars.firstOrNull { it.asJsonObject["id"].asString == params["id"] } ?: return@route error(404, "No such car of yours")
        cars.remove(car)
        ok()
    }
}
