// Stand-in backend (see Backend.kt): devices, login, registration and the account.
// Tables: "users" by e-mail (the profile as registered, with its password, which no answer shows),
// "sessions" by bearer ({id, device?, email?} or, for a social sign-in still to register,
// {id, registration: e-mail, social}), "devices" by id ({id, uuid, name, platform, createdAt,
// token? for push, cards? of a user without an account}; a user's devices are those its sessions
// are on), "mails" (what the real backend would e-mail: the password of a new account and of a
// forgotten one; also printed), "rfids" (card requests), "actions" (actions used from the inbox).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun Backend.accountRoutes() {
    // A fresh bearer for the device (kept by its uuid); the session has no user yet.
    route("POST", "v4.3/devices") {
        val uuid = body.str("uuid") ?: return@route error(400, "No device uuid")
        val device = backend.table("devices").values.firstOrNull { it.str("uuid") == uuid } ?: backend.newDevice(uuid, this)
        ok(json("bearer" to backend.openSession(device.str("id"), null)))
    }
    route("GET", "v4.3/devices") {
        val user = user ?: return@route error(401, "Not logged in")
        ok(json("devices" to backend.devicesOf(user.str("email")).sortedBy { it["createdAt"].asLong }
            .map { json("id" to it.str("id"), "name" to it.str("name"), "platform" to it.str("platform"), "createdAt" to it["createdAt"].asLong, "uuid" to it.str("uuid")) }))
    }
    route("DELETE", "v4.3/devices/{id}") {
        val user = user ?: return@route error(401, "Not logged in")
        if (backend.devicesOf(user.str("email")).none { it.str("id") == params["id"] }) return@route error(404, "No such device")
        backend.table("sessions").values.removeIf { it.str("device") == params["id"] && it.str("email") == user.str("email") }
        ok()
    }
    // The path names the device by the app's uuid. A login names no device, so the subscription
    // takes the caller's session's device and records the uuid on it.
    route("POST", "v4.3/devices/{uuid}/subscription") {
        val session = session ?: return@route error(401, "Unknown bearer")
        val device = backend.row("devices", session.str("device"))?.apply { addProperty("uuid", params["uuid"]) } ?: return@route error(404, "No such device")
        device.remove("token")
        body.str("token")?.let { device.addProperty("token", it) }
        ok()
    }
    route("DELETE", "v4.3/devices/{uuid}/subscription") {
        if (session == null) return@route error(401, "Unknown bearer")
        val device = backend.table("devices").values.firstOrNull { it.str("uuid") == params["uuid"] } ?: return@route error(404, "No such device")
        device.remove("token") ?: return@route error(404, "Not subscribed")
        ok()
    }

    route("POST", "v4.3/login") {
        val user = backend.row("users", body.str("email")) ?: return@route error(404, "Unknown e-mail")
        if (user.str("password") != body.str("password")) return@route error(409, "Wrong password")
        loggedIn(user)
    }
    // The sign-in services are not rebuilt: the token stands for the account and carries its e-mail.
    // A known e-mail logs in; an unknown one gets a bearer to register with (201, as the login
    // screen expects before it opens the registration).
    listOf("FACEBOOK", "GOOGLE").forEach { social ->
        route("POST", "v4.3/login/$social") {
            val email = Regex("[^\\s:]+@\\S+").find(body.str("token").orEmpty())?.value ?: return@route error(400, "No e-mail in the token")
            backend.table("users")[email]?.let { return@route loggedIn(it) }
            val bearer = backend.newId()
            backend.table("sessions")[bearer] = json("id" to bearer, "registration" to email, "social" to social)
            Reply(201, json("bearer" to bearer, "email" to email))
        }
    }
    route("POST", "v4.3/logout") {
        val session = session ?: return@route error(401, "Unknown bearer")
        backend.table("sessions").remove(session.str("id"))
        ok(json("bearer" to backend.openSession(session.str("device"), null)))
    }

    // No password is sent: the new account's password goes out by mail, as the screen after
    // registration says.
    route("POST", "v4.3/register") {
        val email = body.str("email").orEmpty()
        val address = body["address"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val missing = listOf("email", "phone", "program").filter { body.str(it).isNullOrBlank() } +
            listOf("street", "city", "zip", "country").filter { address.str(it).isNullOrBlank() }.map { "address.$it" }
        if (missing.isNotEmpty()) return@route Reply(400, json("errors" to missing.map { json("name" to it, "error" to "required", "path" to it, "prefix" to "") }))
        if (email in backend.table("users")) return@route error(409, "E-mail already registered")
        val password = backend.newId().take(12)
        val user = JsonObject().takeProfile(body).apply {
            addProperty("id", backend.newId())
            addProperty("password", password)
            addProperty("firstLogin", true)
            add("terms", json("version" to 1, "seen" to true, "approved" to (body.str("termsAndConditions") == "true")))
            add("privacy", json("version" to 1, "seen" to true, "approved" to (body.str("privacyPolicy") == "true")))
            add("cars", JsonArray())
            add("cards", JsonArray())
            session?.takeIf { it.str("registration") == email }?.let { addProperty("social", it.str("social")) }
        }
        backend.table("users")[email] = user
        backend.mail(email, "Your account", "Your password: $password")
        ok(user.shown(backend))
    }

    // A session without a user (a device that pays by card) sees only its cards.
    route("GET", "v4.3/me") {
        val session = session ?: return@route error(401, "Unknown bearer")
        ok(user?.shown(backend) ?: json("cards" to (backend.row("devices", session.str("device"))?.get("cards") ?: JsonArray())))
    }
    // The e-mail can't be edited: the account keeps its own.
    route("PUT", "v4.3/me") {
        val user = user ?: return@route error(401, "Not logged in")
        val email = user.str("email")
        user.takeProfile(body).addProperty("email", email)
        ok(user.shown(backend))
    }
    route("POST", "v4.3/me/password/reset") {
        val user = user ?: return@route error(401, "Not logged in")
        if (user.str("password") != body.str("oldPassword")) return@route error(401, "Wrong password")
        val password = body.str("newPassword")?.takeIf { it.isNotEmpty() } ?: return@route error(400, "No new password")
        user.addProperty("password", password)
        ok()
    }
    route("POST", "v4.3/me/password/forgot") {
        val user = backend.row("users", body.str("email")) ?: return@route error(404, "Unknown e-mail")
        val password = backend.newId().take(12)
        user.addProperty("password", password)
        backend.mail(user.str("email")!!, "Your new password", "Your password: $password")
        ok()
    }
    // A new RFID card for an e-mail that has no account yet.
    route("POST", "v4.3/me/rfid") {
        if (session == null) return@route error(401, "Unknown bearer")
        val email = body.str("email")?.takeIf { it.isNotBlank() } ?: return@route error(400, "No e-mail")
        if (email in backend.table("users") || backend.table("rfids").values.any { it.str("email") == email }) return@route error(409, "E-mail already registered")
        val id = backend.newId()
        backend.table("rfids")[id] = json("id" to id, "email" to email, "program" to body.str("program"), "by" to user?.str("email"))
        ok()
    }
    // The program changes at the next period: until then it is the pending program.
    route("POST", "v4.3/me/program") {
        val user = user ?: return@route error(401, "Not logged in")
        val program = body.str("program") ?: return@route error(400, "No program")
        if (program == user.str("program")) user.remove("pendingProgram") else user.addProperty("pendingProgram", program)
        ok()
    }
    route("POST", "v4.3/me/disable-account") {
        val user = user ?: return@route error(401, "Not logged in")
        if (user.str("password") != body.str("password")) return@route error(401, "Wrong password")
        val email = user.str("email")
        backend.table("users").remove(email)
        backend.table("sessions").values.removeIf { it.str("email") == email }
        ok()
    }
    route("DELETE", "v4.3/payment/cards/{id}") {
        val session = session ?: return@route error(401, "Unknown bearer")
        val cards = (user ?: backend.row("devices", session.str("device")))?.get("cards")?.asJsonArray
        if (cards?.removeAll { it.asJsonObject.str("id") == params["id"] } != true) return@route error(404, "No such card")
        ok()
    }
    route("POST", "v4.3/action") {
        if (session == null) return@route error(401, "Unknown bearer")
        val action = body.str("action")?.takeIf { it.isNotBlank() } ?: return@route error(400, "No action")
        val id = backend.newId()
        backend.table("actions")[id] = json("id" to id, "action" to action, "email" to user?.str("email"))
        ok()
    }

    route("GET", "v4.3/countries") {
        ok(json("countries" to backend.table("countries").values.sortedBy { it.str("name") }))
    }
    route("GET", "v4.3/program") {
        ok(json("addendum" to "Prices include VAT.", "program" to backend.table("programs").values.sortedBy { it.str("id") }))
    }
}

fun Backend.row(table: String, id: String?): JsonObject? = id?.let { table(table)[it] }

/** A string member, or null when absent or not a plain value. */
fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

fun Backend.openSession(device: String?, email: String?): String =
    newId().also { table("sessions")[it] = json("id" to it, "device" to device, "email" to email) }

fun Backend.mail(to: String, subject: String, text: String) {
    val id = newId()
    table("mails")[id] = json("id" to id, "to" to to, "subject" to subject, "text" to text)
    println("[backend] mail to $to: $subject: $text")
}

private fun Backend.newDevice(uuid: String, call: Call): JsonObject {
    val id = newId()
    val device = json("id" to id, "uuid" to uuid, "name" to (call.body.str("name") ?: call.header("Device-Name") ?: "Device"),
        "platform" to (call.body.str("platform") ?: call.header("Device-Platform")), "createdAt" to System.currentTimeMillis())
    table("devices")[id] = device
    return device
}

private fun Backend.devicesOf(email: String?): List<JsonObject> =
    table("sessions").values.filter { it.str("email") == email }.mapNotNull { row("devices", it.str("device")) }.distinct()

// The login names no device: it takes the newest one registered under the same name that no one
// else is logged in on. An account is logged in on at most three devices: a fourth is refused (403).
private fun Call.loggedIn(user: JsonObject): Reply {
    val others = backend.table("sessions").values.filter { it.str("email") != null && it.str("email") != user.str("email") }.map { it.str("device") }
    val device = backend.table("devices").values.filter { it.str("id") !in others && it.str("name") == (header("Device-Name") ?: "Device") }
        .maxByOrNull { it["createdAt"].asLong }
        ?: if (backend.devicesOf(user.str("email")).size >= 3) return error(403, "Too many devices") else backend.newDevice(backend.newId(), this)
    val answer = user.shown(backend).apply { addProperty("bearer", backend.openSession(device.str("id"), user.str("email"))) }
    user.addProperty("firstLogin", false)
    return ok(answer)
}

/** The user as answers show it: without the password. Terms and privacy read as seen and approved only in their
 *  current version; privacy doesn't apply to a company account (no first name). */
private fun JsonObject.shown(backend: Backend) = deepCopy().apply {
    remove("password")
    val company = str("firstName") == null
    val documents = backend.table("documents")
    listOf("terms" to documents["terms"]?.get(if (company) "versionLegal" else "versionIndividual"), "privacy" to documents["privacy"]?.get("version"))
        .forEach { (name, current) ->
            getAsJsonObject(name)?.let { terms -> listOf("seen", "approved").forEach { terms.addProperty(it, (terms.get(it)?.asBoolean == true && terms.get("version") == current) || (company && name == "privacy")) } }
        }
}

// Takes the profile fields of a registration or edit body ("licence" is kept as "license", as the
// profile reads it); an optional field the body leaves out is cleared.
private fun JsonObject.takeProfile(body: JsonObject) = apply {
    listOf("firstName", "lastName", "organization", "bid", "vat", "taxID", "license", "deliveryAddress").forEach { remove(it) }
    body.entrySet().forEach { (key, value) ->
        when (key) {
            "termsAndConditions", "privacyPolicy" -> {}
            "licence" -> add("license", value)
            else -> add(key, value)
        }
    }
}
