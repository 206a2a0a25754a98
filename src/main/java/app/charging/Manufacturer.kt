/*
 * Value type whose logo may be null and whose createdByUser flag defaults to false.
 */
package app.charging

data class Manufacturer(val id: String, val name: String, val logo: String?, val createdByUser: Boolean = false)
