// Stand-in backend (see Backend.kt): photo upload. A multipart form with one file part; the photo
// is kept in table "photos" under a number, its bytes in memory, and answered as {id, url, fileName}
// (fileName is the part's name); the url serves the photo's bytes. An empty file is refused.
package backend

import java.util.Base64

fun Backend.photoRoutes() {
    route("POST", "v4.3/photos") {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return@route error(400, "A multipart form is expected")
        val (name, bytes) = filePart(rawBody, boundary) ?: return@route error(400, "No file in the form")
        if (bytes.isEmpty()) return@route error(400, "The photo is empty")
        // Numbered per backend (from 1), so each test's stand-in starts afresh.
        val photos = table("photos")
        val id = synchronized(photos) { (photos.size + 1).also { photos["$it"] = json() } }
        val photo = json("id" to id, "url" to "${baseUrl}v4.3/photos/$id", "fileName" to name)
        table("photos")["$id"] = photo.deepCopy().apply { addProperty("data", Base64.getEncoder().encodeToString(bytes)) }
        ok(photo)
    }

    route("GET", "v4.3/photos/{id}") {
        table("photos")[params["id"]]?.let { Reply(200, null, "image/jpeg", Base64.getDecoder().decode(it["data"].asString)) } ?: error(404, "No such photo")
    }
}

/** The name and bytes of the first part of the form that carries a file. */
private fun filePart(body: ByteArray, boundary: String): Pair<String, ByteArray>? {
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").firstNotNullOfOrNull { part ->
        val headers = part.substringBefore("\r\n\r\n")
        if (!headers.contains("filename=")) return@firstNotNullOfOrNull null
        val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@firstNotNullOfOrNull null
        name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}
