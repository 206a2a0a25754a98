/*
 * Names the child under key of parent; getElement resolves it lazily.
 */
package app.http

data class JsonPath(val parent: JsonNode, val key: String) : JsonNode
