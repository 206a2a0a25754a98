/*
 * Receives Firebase Cloud Messaging events. A new token is dispatched as an UpdateFirebaseToken
 * action, then Subscribe is dispatched. A message with data is turned into a state message and
 * shown as a charging notification.
 */
package ui

import app.action.SubscriptionAction
import base.dispatchEvent
import app.charging.FirebaseToken
import app.charging.toStateMessage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.http.passThrough
import app.data.prefs.showChargingNotification

class NotificationService : FirebaseMessagingService() {

	override fun onNewToken(token: String) {
		super.onNewToken(token)
		// The token update is dispatched before Subscribe.
		dispatchEvent(SubscriptionAction.UpdateFirebaseToken(FirebaseToken(token, false)))
		dispatchEvent(SubscriptionAction.Subscribe)
	}

	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		super.onMessageReceived(remoteMessage)
		remoteMessage.data.passThrough("PUSH NOTIFICATION data")
		// Messages with an empty data map show nothing.
		if (remoteMessage.data.isNotEmpty())
			// Any Throwable from conversion or display is printed and swallowed, so a bad message
			// shows no notification.
			try {
				showChargingNotification(this, remoteMessage.toStateMessage())
			} catch (e: Throwable) {
				e.printStackTrace()
			}
	}
}
