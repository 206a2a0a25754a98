package app.http

/** Runs an effect where it is called, giving the actions it produces. */
fun <A> Loader<A>.runAll(): List<A> = when (this) {
    is Loader.SingleRun -> listOf(run())
    is Loader.MultiRun -> runs()
    is Loader.EmptyRun -> emptyList()
}

/** The same effect with another step run before it; nothing when the effect is empty. */
fun <A> Loader<A>.after(first: () -> A): Loader<A> =
    if (this is Loader.EmptyRun) this else Loader.MultiRun { listOf(first()) + runAll() }
