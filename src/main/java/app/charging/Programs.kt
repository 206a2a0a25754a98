/*
 * Pairs a list of programs with one shared addendum text.
 */
package app.charging

data class Programs(
    val addendum: String,
    val programs: List<Program>
)
