/*
 * Pairs a month with a year; data class equality and hashCode let it group or key entries.
 */
package app.charging

data class HistoryKey(
    val month: Int,
    val year: Int
)
