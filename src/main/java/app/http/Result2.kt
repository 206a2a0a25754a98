/*
 * Four-state outcome: Idle and Pending hold nothing, Failure holds an error and Success holds a
 * value.
 */
package app.http

sealed class Result2<out E, out V> {
    object Idle : Result2<Nothing,Nothing>()
    object Pending : Result2<Nothing,Nothing>()
    data class Failure<E>(val error: E) : Result2<E, Nothing>()
    data class Success<V>(val value: V) : Result2<Nothing, V>()
}
