package app.base

import io.reactivex.subjects.BehaviorSubject

/**
 * Initial state of authentication - assume it should be checked first
 */
val authState: BehaviorSubject<AuthMode> = BehaviorSubject.createDefault(AuthMode.Authentificate)

/** Sets the app lock's mode. */
fun BehaviorSubject<AuthMode>.setMode(mode: AuthMode) = onNext(mode)

/** The same auth state, for the callers that reach it through the holder. */
object AuthStateHolder {
	val authState get() = app.base.authState
}
