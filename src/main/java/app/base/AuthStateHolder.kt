package app.base

import io.reactivex.subjects.BehaviorSubject

/**
 * Initial state of authentication - assume it should be checked first
 */
val authState: BehaviorSubject<AuthMode> = BehaviorSubject.createDefault(AuthMode.Authentificate)

/** The same auth state, for the callers that reach it through the holder. */
object AuthStateHolder {
	val authState get() = app.base.authState
}
