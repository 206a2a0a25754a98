package app.http

/**
 * The status of one running part of a DataState: not started, running, or failed with an error.
 */
sealed class Async<out E> {
    object Uninitialized : Async<Nothing>()
    object Loading : Async<Nothing>()
    data class Fail<E>(val error: E) : Async<E>()
}
