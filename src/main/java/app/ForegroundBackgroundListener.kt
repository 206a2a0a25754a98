package app

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import app.base.AuthMode
import app.base.AuthStateHolder
import app.charging.SessionState

import ed.e_2

import java.util.concurrent.TimeUnit

import vd.b_2

import xd.Unit

class ForegroundBackgroundListener(context: Context, session: e_2<SessionState>) :
    LifecycleObserver {
    private val events: b_2<Unit> = b_2.m0()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        // Each resume pushes a value into events, which the pause chain below receives.
        events.d(Unit)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        // On pause, a 60-second timer is chained with the resume events; its result leads to
        // requireAuthentication.
        e_2.O(60, TimeUnit.SECONDS)
            .f0(events)
            .e0(1)
            .X { requireAuthentication(it) }
    }

    /**
     * Sets the shared auth state to Authentificate.
     */
    private fun requireAuthentication(l: Long) {
        AuthStateHolder.authState.d(AuthMode.Authentificate)
    }

}
