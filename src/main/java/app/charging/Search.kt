/*
 * Holds the places and stations lists together as one search result value.
 */
package app.charging

data class Search(val places: List<Place>, val stations: List<Station>)
