package app.http

import io.reactivex.Observable

/*
 * The combineLatest helpers under the names the home and map screens use.
 */

fun <A, B> latestToPair(a: Observable<A>, b: Observable<B>): Observable<Pair<A, B>> = combineLatestPair(a, b)

fun <A, B, C> latestToTriple(a: Observable<A>, b: Observable<B>, c: Observable<C>): Observable<Triple<A, B, C>> =
    combineLatestTriple(a, b, c)

fun <A, B, C, D> latestToQuadruple(a: Observable<A>, b: Observable<B>, c: Observable<C>, d: Observable<D>): Observable<Quadruple<A, B, C, D>> =
    combineLatestQuad(a, b, c, d)

/** The value of a success, else null. */
fun <E, V> Result2<E, V>.valueOrNull(): V? = rightOrNull
