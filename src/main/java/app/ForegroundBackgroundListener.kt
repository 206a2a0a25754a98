/*
 * Requires re-authentication after the app stays paused for 60 seconds: each pause starts a timer,
 * and a resume before it fires cancels it.
 */
package app

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import app.base.AuthMode
import app.base.AuthStateHolder
import app.charging.SessionState

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import io.reactivex.subjects.PublishSubject

class ForegroundBackgroundListener(context: Context, session: Observable<SessionState>) :
    LifecycleObserver {
    private val events: PublishSubject<Unit> = PublishSubject.create()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        // Ends every pending pause timer through takeUntil; with no timer running, the subject
        // simply drops the event.
        events.onNext(Unit)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        // After 60 seconds without a resume, requireAuthentication pushes Authentificate to the
        // shared auth state, ignoring the tick value.
        Observable.timer(60, TimeUnit.SECONDS)
            .takeUntil(events)
            .take(1)
            .subscribe { requireAuthentication(it) }
    }

    private fun requireAuthentication(l: Long) {
        AuthStateHolder.authState.onNext(AuthMode.Authentificate)
    }

}
