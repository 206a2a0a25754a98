/*
 * Either a success Value or a Failure, each holding one value.
 */
package app.http

sealed class Result<out Failure, out Value> {
	data class Value<A>(val value: A) : Result<Nothing, A>()
	data class Failure<A>(val value: A) : Result<A, Nothing>()
}
