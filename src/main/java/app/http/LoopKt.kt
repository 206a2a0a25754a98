/*
 * Runs a state machine on RxJava. Each event is folded into the state by update, and the Loader
 * that comes back is handed to effects. runIo executes Loaders on the IO scheduler and feeds the
 * values they produce to an Observer. noIo, singleIo and listIo build the three Loader kinds.
 */
package app.http

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors

fun <Event : Any, State : Any> runFeedbackLoop(
	events: Observable<Event>,
	state: Observer<State>,
	initialState: State,
	effects: (Loader<Event>) -> Unit,
	errors: (Throwable) -> Unit,
	update: (state: State, event: Event) -> Pair<State, Loader<Event>>
): Disposable {
	// Each call creates its own single-thread executor, shut down when the loop ends.
	val executor = Executors.newSingleThreadExecutor()
	// scan emits initialState before any event, and the single-thread executor keeps update calls
	// in event order.
	return events
		.observeOn(Schedulers.from(executor))
		.scan(initialState) { s, e ->
			try {
				// effects runs inside the try, so if it throws, the new state is dropped and s is
				// kept.
				update(s, e).also { pair ->
					val (newState, ioAction) = pair
					effects(ioAction)
				}.first
			} catch (e: Exception) {
				errors(e)
				s
			}
		}
		.doFinally { executor.shutdown() }
		.subscribe({ state.onNext(it) }, { errors(it) })
}

private val emptyIo: Loader<Nothing> = Loader.EmptyRun

fun noIo(): Loader<Nothing> = emptyIo

fun noIO(): Loader<Nothing> = noIo()

inline fun <A> singleIo(noinline f: () -> A): Loader<A> {
	return Loader.SingleRun(f)
}

inline fun <A> listIo(noinline f: () -> List<A>): Loader<A> {
	return Loader.MultiRun(f)
}

/**
 * Failures are only printed and never sent to output. MultiRun emits each list element in order.
 */
fun <A : Any> runIo(io: Loader<A>, output: Observer<A>) {
	when (io) {
		is Loader.SingleRun -> Observable.fromCallable { io.run() }
			.subscribeOn(Schedulers.io())
			.subscribe({ output.onNext(it) }, { it.printStackTrace() })
		is Loader.MultiRun -> Observable.fromCallable { io.runs() }
			.subscribeOn(Schedulers.io())
			.subscribe({ it.forEach { output.onNext(it) } }, { it.printStackTrace() })
		is Loader.EmptyRun -> Unit
	}
}
