// Stand-in backend (see Backend.kt): help (the questions and the support contact) and incident
// reports of a station, kept in "incidents".
package backend

fun Backend.supportRoutes() {
    route("GET", "v4.3/help") {
        ok(backend.table("help").values.first())
    }
    route("POST", "v4.3/stations/{id}/incident") {
        if (params["id"] !in backend.table("stations")) return@route error(404, "No such station")
        if (body.str("message").isNullOrBlank() && body.str("description").isNullOrBlank()) return@route error(400, "No message")
        val id = backend.newId()
        backend.table("incidents")[id] = body.deepCopy().apply {
            addProperty("id", id)
            addProperty("station", params["id"])
            user?.let { addProperty("user", it.str("email")) }
        }
        ok()
    }
}
