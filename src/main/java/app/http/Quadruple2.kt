package app.http

/** The four parts of a duration under the name the charging screens use, and their positional names. */
typealias Quadruple2<A, B, C, D> = TimeQuadraple<A, B, C, D>

val <A> TimeQuadraple<A, *, *, *>.first: A get() = days
val <B> TimeQuadraple<*, B, *, *>.second: B get() = hours
val <C> TimeQuadraple<*, *, C, *>.third: C get() = minutes
val <D> TimeQuadraple<*, *, *, D>.fourth: D get() = seconds
