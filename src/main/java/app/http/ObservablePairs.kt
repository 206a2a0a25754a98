package app.http

import io.reactivex.Observable

/** combineLatestPair in the receiver form: this stream's latest value with other's. */
fun <A, B> Observable<A>.combineLatestPair(other: Observable<B>): Observable<Pair<A, B>> = combineLatestPair(this, other)
