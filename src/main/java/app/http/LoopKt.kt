package app.http

import ed.e_2
import ed.j_2
import hd.b_2
import ud.a_2

import java.util.concurrent.Executors

fun <Event, State> runFeedbackLoop(
	events: e_2<Event>,
	state: j_2<State>,
	initialState: State,
	effects: (Loader<Event>) -> Unit,
	errors: (Throwable) -> Unit,
	update: (state: State, event: Event) -> Pair<State, Loader<Event>>
): b_2 {
	// Each call creates its own single-thread executor.
	return events
		.S(a_2.b(Executors.newSingleThreadExecutor()))
		.U(initialState) { s, e ->
			try {
				update(s, e).also { pair ->
					val (newState, ioAction) = pair
					effects(ioAction)
				}.first
			} catch (e: Exception) {
				errors(e)
				s
			}
		}
		.Y({ state.d(it) }, { errors(it) })
}

private val emptyIo: Loader<Nothing> = Loader.EmptyRun

fun noIo(): Loader<Nothing> = emptyIo

inline fun <A> singleIo(noinline f: () -> A): Loader<A> {
	return Loader.SingleRun(f)
}

inline fun <A> listIo(noinline f: () -> List<A>): Loader<A> {
	return Loader.MultiRun(f)
}

fun <A> runIo(io: Loader<A>, output: j_2<A>) {
	// Failures are only printed and never reach output; EmptyRun emits nothing.
	when (io) {
		is Loader.SingleRun -> e_2.K { io.run() }
			.b0(a_2.c())
			.Y({ output.d(it) }, { it.printStackTrace() })
		is Loader.MultiRun -> e_2.K { io.runs() }
			.b0(a_2.c())
			.Y({ it.forEach { output.d(it) } }, { it.printStackTrace() })
		is Loader.EmptyRun -> Unit
	}
}
