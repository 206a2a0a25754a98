package app.charging3

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Observable
import io.reactivex.subjects.Subject

/*
 * The charging screens' helpers under the names and forms their callers use.
 */

/** The one-second tick. */
val timer: Observable<Long> get() = tickFlow

/** The parts of the time from start until now. */
internal fun durationParts(start: Long) = durationParts(time = start)

/** The parts of the time from previous until this one. */
internal fun Long.formatDurationFromPrevious(previous: Long) = durationParts(this, previous)

fun scheduleChargingAlarm(activity: AppCompatActivity, startTime: Long?, delaySeconds: Long?) =
    activity.scheduleChargingAlarm(startTime, delaySeconds)

fun setAutoFill(value: Boolean) {
    autoFill = value
}

/** onNext under the name the start screen calls it. */
fun <T : Any> Subject<T>.publish(value: T) = onNext(value)

/* The screen binders under the names their activities bind them. */
fun chargingInit(view: View) = view.attachPagerAdapter()

fun chargingSummary(view: View) = view.bindSummary()

fun chargingPreviewView(view: View) = view.bindChargingPreview()
