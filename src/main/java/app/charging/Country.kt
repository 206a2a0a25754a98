/*
 * Plain value type pairing an abbr string with a name; equality compares both.
 */
package app.charging

data class Country(val abbr: String, val name: String)
