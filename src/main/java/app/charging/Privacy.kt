/*
 * Pairs a privacy text with an integer version number.
 */
package app.charging

data class Privacy(
        val version: Int,
        val text: String
)
