// Stand-in for the app's backend, which can't be had here: a small working replacement on the JDK's
// HTTP server with in-memory state, seeded from seed.json beside this file. Tests and the start
// command run it on this machine's loopback; the app reaches it through its API base URL setting.
// Each feature adds its routes in its own file (an extension of Backend called from init below).
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Backend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = mutableListOf<Route>()

    /** In-memory tables of JSON objects by key, first filled from seed.json. */
    val tables = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** The API base URL of this backend, for the app's setting. */
    val baseUrl get() = "http://localhost:${server.address.port}/"

    init {
        seed()
        stationRoutes()
        accountRoutes()
        inboxRoutes()
        supportRoutes()
        chargingRoutes()
        carRoutes()
        photoRoutes()
        invoiceRoutes()
        termsRoutes()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun table(name: String): MutableMap<String, JsonObject> = tables.getOrPut(name) { ConcurrentHashMap() }

    fun newId(): String = UUID.randomUUID().toString()

    /** Adds a route; the pattern's {name} segments become path parameters, e.g. "v4.3/devices/{id}". */
    fun route(method: String, pattern: String, handler: Call.() -> Reply) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    private fun seed() {
        val text = Backend::class.java.getResourceAsStream("seed.json")?.reader()?.readText() ?: return
        JsonParser.parseString(text).asJsonObject.entrySet().forEach { (name, rows) ->
            rows.asJsonArray.forEach { row -> row.asJsonObject.let { table(name)[it.get("id").asString] = it } }
        }
    }

    private fun answer(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val reply = try {
            routes.firstNotNullOfOrNull { route -> route.match(exchange.requestMethod, segments)?.let { route to it } }
                ?.let { (route, params) -> route.handler(Call(this, exchange, params)) }
                ?: error(404, "No such endpoint")
        } catch (e: Exception) {
            error(400, "${e.javaClass.simpleName}: ${e.message}")
        }
        val bytes = reply.raw ?: (reply.body?.let { gson.toJson(it) } ?: "").toByteArray()
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private class Route(val method: String, val pattern: List<String>, val handler: Call.() -> Reply) {
        fun match(method: String, segments: List<String>): Map<String, String>? {
            if (method != this.method || segments.size != pattern.size) return null
            val params = mutableMapOf<String, String>()
            pattern.zip(segments).forEach { (p, s) ->
                if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
            }
            return params
        }
    }

    companion object {
        val gson = Gson()
    }
}

/** One request: its path parameters, query, headers and JSON body. */
class Call(val backend: Backend, private val exchange: HttpExchange, val params: Map<String, String>) {
    val rawBody: ByteArray = exchange.requestBody.readBytes()

    val body: JsonObject by lazy {
        val text = String(rawBody)
        if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val contentType: String? get() = header("Content-Type")

    /** The session of the bearer token sent, if the backend issued it. */
    val session: JsonObject? get() = header("Authorization")?.removePrefix("Bearer ")?.let { backend.table("sessions")[it] }

    /** The logged-in user of the bearer token sent, if any. */
    val user: JsonObject? get() = session?.get("email")?.asString?.let { backend.table("users")[it] }
}

/** raw, when given, is sent as it is instead of the JSON body (a page, a PDF). */
class Reply(val status: Int, val body: JsonElement?, val contentType: String = "application/json; charset=utf-8", val raw: ByteArray? = null)

fun ok(body: JsonElement? = JsonObject()) = Reply(200, body)

fun error(status: Int, message: String) = Reply(status, JsonObject().apply { addProperty("message", message) })

fun json(vararg pairs: Pair<String, Any?>): JsonObject = Backend.gson.toJsonTree(mapOf(*pairs)).asJsonObject
