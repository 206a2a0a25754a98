/*
 * Defines the two orders in which a list can be sorted.
 */
package app.history

enum class SortOrder {
    CAPACITY,
    PRICE
}
