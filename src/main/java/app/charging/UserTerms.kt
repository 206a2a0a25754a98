/*
 * Records a terms version number and whether it was seen and approved.
 */
package app.charging

data class UserTerms(
        val version: Int,
        val seen: Boolean,
        val approved: Boolean
)
