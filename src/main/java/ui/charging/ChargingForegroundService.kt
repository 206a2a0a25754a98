/*
 * Runs charging as a foreground service. onStartCommand decodes a ChargingState.Charging from the
 * CHARGING_INFO JSON extra, starts foreground with an ongoing notification under id 654321, and
 * subscribes to tickFlow so the remaining-time text is reposted whenever the tick value is a
 * multiple of 60. onDestroy emits on stopSubject, which ends that subscription through takeUntil.
 * A missing or unparsable extra makes the service stop itself.
 */
package ui.charging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.base.AppHelpers.gson
import app.charging.ChargingState
import app.charging3.formatRemainingTime
import app.charging3.tickFlow
import app.http.fromHtmlCompat
import app.ui2.getColorResource
import app.ui2.getNotificationManager
import app.ui2.getStringResource
import io.reactivex.disposables.Disposable
import sk.zse.drive.R
import io.reactivex.subjects.PublishSubject

class ChargingForegroundService : Service() {

    /**
     * Null or disposed means no tick subscription is running; this keeps a repeated start command
     * from adding a second one.
     */
    private var subscription: Disposable? = null
    /**
     * Emits once in onDestroy, ending the tick stream through takeUntil.
     */
    private val stopSubject = PublishSubject.create<Unit>()

    /**
     * True on whole multiples of 60: 120 gives true, 90 gives false, and 0 also counts.
     */
    private fun Long.isMinuteMark() = this % 60 == 0L

    /**
     * Reposts with the same builder under id 654321, the foreground id, so the existing
     * notification is updated instead of a new one appearing.
     */
    private fun pushChargingNotification(builder: NotificationCompat.Builder, context: Context, charging: ChargingState.Charging, elapsedTime: Long) {
        builder.setContentText(context.formatRemainingTime(charging.startOfCharging).fromHtmlCompat())
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.formatRemainingTime(charging.startOfCharging).fromHtmlCompat()))
            .let { context.getNotificationManager().notify(654321, builder.build()) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set the flags dependent on OS version
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT } else { PendingIntent.FLAG_UPDATE_CURRENT }

        // runCatching turns a JSON parse error into null, and Gson returns null for a null string,
        // so both cases fall through to stopSelf.
        runCatching { gson().fromJson(intent?.getStringExtra("CHARGING_INFO"), ChargingState.Charging::class.java) }.getOrNull()?.let {

            // The builder is ongoing and alerts only once, so the user cannot swipe it away and
            // the minute updates refresh it silently.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getNotificationManager().createNotificationChannel(
                    NotificationChannel(
                        "CHARGING_NOTIFICATION_CHANNEL_ID",
                        getStringResource(R.string.notification_channel_charging),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )

                NotificationCompat.Builder(this, "CHARGING_NOTIFICATION_CHANNEL_ID")
            } else {
                NotificationCompat.Builder(this)
            }.setSmallIcon(
                R.drawable.ic_stat_zse
            ).setContentTitle(
                getStringResource(R.string.notification_charge_title)
            ).setContentText(
                formatRemainingTime(it.startOfCharging).fromHtmlCompat()
            ).setColor(
                getColorResource(R.color.colorPrimary)
            ).setOngoing(
                true
            ).setOnlyAlertOnce(
                true
            ).setContentIntent(
                PendingIntent.getBroadcast(
                    this,
                    0,
                    Intent(this, NotificationHandlingReceiver::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    flag
                )
            )

            // Posts the notification as the foreground one; later updates reuse this id.
            startForeground(654321, builder.build())
            // A null subscription gives isDisposed null, which is not false, so it subscribes; a
            // live one is kept, and it still holds the first start's charging state and builder.
            if (subscription?.isDisposed != false) subscription = tickFlow
                .filter { seconds -> seconds.isMinuteMark() }
                .takeUntil(stopSubject)
                .subscribe { seconds ->
                    pushChargingNotification(builder, this, it, seconds)
                }
        } ?: stopSelf()
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onDestroy() {
        // Emitted before teardown, so no tick posts the notification after the service ends.
        stopSubject.onNext(Unit)
        super.onDestroy()
    }
}
