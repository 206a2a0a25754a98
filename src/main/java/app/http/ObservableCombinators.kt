/*
 * Tuple-building wrappers over Observable.combineLatest for two, three, four and seven sources,
 * plus null filtering, mapped deduplication and Result constructors.
 */
package app.http

import io.reactivex.Observable
import io.reactivex.ObservableSource

inline fun <T> Observable<T>.filterNotNull(): Observable<T> = filter{it != null}

inline fun <A, B> combineLatestPair(x: ObservableSource<A>, y: ObservableSource<B>): Observable<Pair<A, B>> {
    // Emits nothing until every source has emitted once; after that, each emission is paired with
    // the other source's latest value.
    return Observable.combineLatest(x, y) { a: A, b: B -> a to b }
}

inline fun <A, B, C, D> combineLatestQuad(x: Observable<A>, y: Observable<B>, z: Observable<C>, w: Observable<D>): Observable<Quadruple<A, B, C, D>> {
    return Observable.combineLatest(x, y, z, w) { a: A, b: B, c: C, d: D -> Quadruple(a, b, c, d) }
}

inline fun <A, B, C, D, E, F, G> combineLatestSeptuple(a: Observable<A>, b: Observable<B>, c: Observable<C>, d: Observable<D>, e: Observable<E>, f: Observable<F>, g: Observable<G>): Observable<Septuple<A, B, C, D, E, F, G>> {
    return Observable.combineLatest(a, b, c, d, e, f, g) { a_: A, b_: B, c_: C, d_: D, e_: E, f_: F, g_: G -> Septuple(a_, b_, c_, d_, e_, f_, g_) }
}

inline fun <A, B, C> combineLatestTriple(x: Observable<A>, y: Observable<B>, z: Observable<C>): Observable<Triple<A, B, C>> {
    return Observable.combineLatest(x, y, z) { a: A, b: B, c: C -> Triple(a, b, c) }
}

inline fun <T, R> Observable<T>.mapDistinct(crossinline f: (T) -> R) =
    map { f(it) }.distinctUntilChanged()

inline fun <A> present(a: A) = Result.Failure(a)

inline fun <A> absent(a: A) = Result.Value(a)
