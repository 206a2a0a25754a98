/*
 * Holds legal and individual terms texts, each with an integer version.
 */
package app.charging

data class Terms(
    val versionLegal: Int,
    val textLegal: String,
    val versionIndividual: Int,
    val textIndividual: String,
)
