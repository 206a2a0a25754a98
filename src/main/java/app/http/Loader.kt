/*
 * Describes IO to run later: one action, a list of actions, or none.
 */
package app.http

sealed class Loader<out A> {
	class SingleRun<A>(val run: () -> A) : Loader<A>()
	class MultiRun<A>(val runs: () -> List<A>) : Loader<A>()
	object EmptyRun: Loader<Nothing>()
}
