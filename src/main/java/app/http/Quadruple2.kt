package app.http

/** The four parts of a duration under the name the charging screens use. */
typealias Quadruple2<A, B, C, D> = TimeQuadraple<A, B, C, D>
