// Stand-in backend (see Backend.kt): the inbox and the news, newest first, a page at a time.
package backend

import com.google.gson.JsonObject

fun Backend.inboxRoutes() {
    route("GET", "v4.3/inbox") {
        if (session == null) return@route error(401, "Unknown bearer")
        ok(json("inbox" to page(backend.table("inbox").values)))
    }
    // The location the app may send (lat, lon) doesn't change the news here.
    route("GET", "v4.3/news") {
        if (session == null) return@route error(401, "Unknown bearer")
        ok(json("news" to page(backend.table("news").values)))
    }
}

private fun Call.page(rows: Collection<JsonObject>): List<JsonObject> =
    rows.sortedByDescending { it["datetime"].asLong }.drop(query["offset"]?.toInt() ?: 0).take(query["limit"]?.toInt() ?: 10)
