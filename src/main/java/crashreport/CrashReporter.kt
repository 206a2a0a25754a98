/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps whatever
 * handler was there before. Every exception is forwarded to that previous handler after the report
 * step. The report step runs only for throwables that f_2.f accepts: they go to r6.a_2.b, and a
 * b_2 of kind CrashReport is built and has g() called on it. Before installing, enable may upload
 * stored reports. It loads them through f_2.j(), keeps those whose f() holds, sorts them, sends at
 * most five under "crash_reports", and then lets ReportCallback call a() on the reports once the
 * server answers with success.
 */
package crashreport

import android.util.Log

import com.facebook.o_2
import com.facebook.r_2

import org.json.JSONArray
import org.json.JSONException

import p6.x_2

import reporting.b_2
import reporting.f_2

/**
 * A crash reporter that passes uncaught exceptions on to the previous default handler.
 *
 * To enable the crash reporter, call [CrashReporter.enable].
 */
internal class CrashReporter private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    /**
     * Called on the thread whose exception went uncaught; reporting comes first so it is done
     * before control passes to the previous handler.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (f_2.f(e)) {
            r6.a_2.b(e)
            b_2.a_2.b(e, b_2.c_2.CrashReport).g()
        }

        // When nothing was installed before enable ran (null), the exception goes no further than
        // the report step.
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        private val TAG = CrashReporter::class.java.canonicalName
        /**
         * Set once by enable and never cleared; it is only read or written inside the synchronized
         * enable.
         */
        private var instance: CrashReporter? = null

        /**
         * Locks on the companion, so two threads calling at once can't both see a null instance
         * and chain the handler twice.
         */
        @Synchronized
        fun enable() {
            // The upload comes before the instance check, so it can run on every call, including
            // calls after the handler is already installed.
            if (com.facebook.n_2.j()) {
                uploadCrashReports()
            }

            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }

            // Captured before the replacement so uncaughtException can still forward to it; the
            // instance guard above keeps this from ever capturing a CrashReporter itself.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashReporter(defaultHandler)
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun uploadCrashReports() {
            // When x_2.R() is true the stored reports are neither read nor sent.
            if (x_2.R()) {
                return
            }


            val reports = f_2.j().map { b_2.a_2.d(it) }.filter { it.f() }.sortedWith(ReportComparator)
            val reportsToUpload = JSONArray()
            // Caps the batch at five: with 8 valid reports, indices 0 to 4 of the sorted list are
            // sent; with 3, indices 0 to 2.
            for (i in 0 until minOf(reports.size, 5)) {
                reportsToUpload.put(reports[i])
            }

            f_2.l("crash_reports",
                reportsToUpload,
                ReportCallback(reports)
            )
        }

        /**
         * Holds every report it was given, the full sorted list, and calls a() on each only when
         * the response has no error and its JSON has "success" set to true. An error response, a
         * null body or a false flag leave the reports alone, and so does a JSONException such as a
         * missing "success" key.
         */
        private class ReportCallback(private val reports: List<b_2>) : o_2.b_2 {
            override fun a(response: r_2) {
                try {
                    // Keep the reports when the response has an error
                    if (response.b() == null) {
                        val jsonObject = response.d()
                        if (jsonObject != null && jsonObject.getBoolean("success")) {
                            // Reports were uploaded successfully
                            for (report in reports) {
                                report.a()
                            }
                        }
                    }
                } catch (e: JSONException) {
                }
            }
        }

        /**
         * Order comes entirely from b_2.b, so its sign decides which reports fill the first five
         * slots.
         */
        private object ReportComparator : Comparator<b_2> {
            override fun compare(r1: b_2, r2: b_2): Int {
                return compareReports(r1, r2)
            }

            private fun compareReports(first: b_2, second: b_2): Int {
                return first.b(second)
            }
        }
    }
}
