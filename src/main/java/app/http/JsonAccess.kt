/*
 * Reads values out of a Gson tree through JsonNode handles: a JsonPath names a key under a parent
 * node, and an ElementNode wraps a concrete element. Each read resolves the whole path again with
 * getElement, so lookups are lazy and repeated on every call. Strict getters turn any failure into
 * ElementNotParsed, carrying the slash-joined path and the value found. The OrNull getters return
 * null instead.
 */
package app.http

import com.google.gson.JsonElement
import common.ElementNotParsed

fun JsonNode.toDisplayString(): String {
    // Used inside error messages, so a failing lookup must not throw again; any failure becomes a
    // fixed text.
    fun JsonNode.toSafeString(): String =
        try {
            getElement().toString()
        } catch (e: Exception) {
            "key not found"
        }

    return toSafeString()
}

fun JsonNode.getElement(): JsonElement {

    // Recurses from the leaf up to the root. Gson's get returns null for a missing key, and
    // asJsonObject throws on a parent that is not an object.
    fun JsonNode.getElement(): JsonElement =
        when (this) {
            is JsonPath -> {
                parent.getElement().asJsonObject.get(key)
            }
            is ElementNode -> element
        }

    return getElement()
}

fun JsonNode.isNotNull(): Boolean {

    fun JsonNode.isNull() =
        try {
            getElement().isJsonNull
        } catch (e: Exception) {
            true
        }

    return isNull().not()
}

fun JsonNode.child(key: String): JsonNode {
    return JsonPath(this, key)
}

fun JsonNode.getList(): List<JsonNode> =
    try {
        // Each array entry becomes its own ElementNode, so paths below it restart from that entry.
        getElement().asJsonArray.map { ElementNode(it) }
    } catch (e: Exception) {
        throw ElementNotParsed("Failed to parse key '${pathOf()}', actual value: ${toDisplayString()}")
    }

fun JsonNode.getBoolean() =
    try {
        getElement().asBoolean
    } catch (e: Exception) {
        throw ElementNotParsed("Failed to parse key '${pathOf()}', actual value: ${toDisplayString()}")
    }

fun JsonNode.getDouble() =
    try {
        getElement().asDouble
    } catch (e: Exception) {
        throw ElementNotParsed("Failed to parse key '${pathOf()}', actual value: ${toDisplayString()}")
    }

fun JsonNode.getInt() =
    try {
        getElement().asInt
    } catch (e: Exception) {
        throw ElementNotParsed("Failed to parse key '${pathOf()}', actual value: ${toDisplayString()}")
    }

fun JsonNode.getLong() =
    try {
        getElement().asLong
    } catch (e: Exception) {
        throw ElementNotParsed("Failed to parse key '${pathOf()}', actual value: ${toDisplayString()}")
    }

fun JsonNode.getListOrNull(): List<JsonNode>? =
    try {
        getList()
    } catch (e: Exception) {
        null
    }

fun JsonNode.getBooleanOrNull(): Boolean? =
    try {
        getElement().asBoolean
    } catch (e: Exception) {
        null
    }

fun JsonNode.getDoubleOrNull(): Double? =
    try {
        getElement().asDouble
    } catch (e: Exception) {
        null
    }

fun JsonNode.getIntOrNull(): Int? =
    try {
        getElement().asInt
    } catch (e: Exception) {
        null
    }

fun JsonNode.getLongOrNull(): Long? =
    try {
        getElement().asLong
    } catch (e: Exception) {
        null
    }

fun JsonNode.getStringOrNull(): String? =
    try {
        getElement().asString
    } catch (e: Exception) {
        null
    }

fun JsonNode.getString() =
    try {
        getElement().asString
    } catch (e: Exception) {
        throw ElementNotParsed("Failed to parse key '${pathOf()}', actual value: ${toDisplayString()}")
    }

fun JsonNode.getEntries(): List<JsonNode> =
    try {
        getElement().asJsonObject
    } catch (e: Exception) {
        throw ElementNotParsed("Failed to parse key '${pathOf()}', actual value: ${toDisplayString()}")
    }.entrySet().map {
        ElementNode(it.value)
    }

fun <A> JsonNode.ifPresent(action: (JsonNode) -> A): A? {
    if (isNotNull()) {
        return action(this)
    }
    return null
}

/**
 * Walks to the root, prepending each key: for b under a under a root, the calls see ["b"], then
 * ["a","b"], and return "a/b".
 */
private tailrec fun JsonNode.pathOf(list: List<String> = emptyList()): String {
    return when (this) {
        is JsonPath -> parent.pathOf(listOf(key) + list)
        is ElementNode -> list.joinToString("/")
    }
}
