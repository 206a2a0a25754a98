package app.http

import com.google.gson.JsonElement

/**
 * A place in a parsed JSON document: a root element, or a key under a parent (JsonPath).
 */
sealed interface JsonNode

data class ElementNode(val element: JsonElement) : JsonNode
