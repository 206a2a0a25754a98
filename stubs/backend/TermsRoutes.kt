// Stand-in backend (see Backend.kt): the terms and privacy documents, and their acceptance, which is
// kept on the user as terms / privacy {version, seen, approved}. Table "documents": the row "terms"
// {versionLegal, textLegal, versionIndividual, textIndividual} and the row "privacy" {version, text}.
package backend

fun Backend.termsRoutes() {
    route("GET", "v4.3/terms") { ok(backend.table("documents")["terms"] ?: return@route error(404, "No terms")) }
    route("GET", "v4.3/privacy") { ok(backend.table("documents")["privacy"] ?: return@route error(404, "No privacy policy")) }

    // Only the current version of the legal or the individual terms can be accepted.
    route("PUT", "v4.3/me/terms") {
        val user = user ?: return@route error(401, "Not logged in")
        val terms = backend.table("documents")["terms"] ?: return@route error(404, "No terms")
        val current = terms.get(if (body.get("type")?.asString == "LEGAL") "versionLegal" else "versionIndividual").asInt
        if (body.get("version")?.asInt != current) return@route error(409, "Not the current version")
        user.add("terms", json("version" to current, "seen" to true, "approved" to (body.get("approved")?.asBoolean == true)))
        ok()
    }
    // Without a version, the current one.
    route("PUT", "v4.3/me/privacy") {
        val user = user ?: return@route error(401, "Not logged in")
        val current = backend.table("documents")["privacy"]?.get("version")?.asInt ?: return@route error(404, "No privacy policy")
        if ((body.get("version")?.asInt ?: current) != current) return@route error(409, "Not the current version")
        user.add("privacy", json("version" to current, "seen" to true, "approved" to (body.get("approved")?.asBoolean == true)))
        ok()
    }
}
