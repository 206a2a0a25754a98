// Stand-in for the crash-reporting service, whose server can't be had here: this class takes the
// place of the library's FirebaseCrashlytics on the class path (stubs/ comes first), so that no
// Firebase app has to be set up, and writes each recorded non-fatal to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        Log.w("Crashlytics", "non-fatal", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
