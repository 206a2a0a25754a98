/*
 * Immutable value pairing a card identifier with its number string.
 */
package app.charging

data class Card(
        val id: String,
        val number: String
)
