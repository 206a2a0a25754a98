/*
 * Turns on crash, error and ANR reporting handlers based on feature flags.
 * registerFeatureCallbacks asks FeatureManager about three features and passes a callback object
 * for each. Each callback enables its handler only when told the feature is on. The crash callback
 * also enables shield and thread-check handlers, but only after crash reporting itself is on.
 */
package reporting

import anrreport.AnrReportHandler
import com.facebook.internal.FeatureManager
import com.facebook.n_2
import crashreport.CrashReporter
import crashshield.CrashShieldHandler
import errorreport.ErrorReportHandler
import threadcheck.ThreadCheckHandler

object CrashReporting {

    @JvmStatic
    fun registerFeatureCallbacks()
    {
        // When n_2.j() returns false, no feature is checked and no handler is ever enabled.
        if (!n_2.j()) return

        FeatureManager.checkFeature(
            FeatureManager.Feature.CrashReport,
            CrashShieldCallback
        )
        FeatureManager.checkFeature(
            FeatureManager.Feature.ErrorReport,
            ErrorReportCallback
        )
        FeatureManager.checkFeature(
            FeatureManager.Feature.AnrReport,
            AnrReportCallback
        )
    }

    private object CrashShieldCallback : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) {
            if (enabled) {
                CrashReporter.enable()
                // CrashShield and ThreadCheck are read with isEnabled at the moment this callback
                // runs, and only after CrashReport was reported enabled, so neither can be on
                // while crash reporting is off.
                if (FeatureManager.isEnabled(FeatureManager.Feature.CrashShield))
                {
                    CrashShieldReporter.enable()
                    CrashShieldHandler.enable()
                }
                if (FeatureManager.isEnabled(FeatureManager.Feature.ThreadCheck))
                {
                    ThreadCheckHandler.enable()
                }
            }
        }
    }

    /**
     * Turns on only the error-report handler and ignores a disabled result.
     */
    private object ErrorReportCallback : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) {
            if (enabled) {
                ErrorReportHandler.enable()
            }
        }
    }

    private object AnrReportCallback : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) {
            if (enabled) {
                AnrReportHandler.enable()
            }
        }
    }
}
