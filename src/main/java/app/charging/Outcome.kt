/*
 * Result of an operation: either a URL string or a success flag.
 */
package app.charging

sealed class Outcome {
    data class Url(
        val url: String
    ) : Outcome()
    data class Result(
        val isSuccess: Boolean
    ) : Outcome()
}
