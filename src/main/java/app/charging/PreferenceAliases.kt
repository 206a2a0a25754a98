package app.charging

import android.content.SharedPreferences
import app.news.LastPayment

/*
 * The stored values of Preferences.kt under the names the screens use.
 */

var SharedPreferences.lastPayment: LastPayment?
    get() = getLastPayment()
    set(value) {
        value?.let { saveLastPayment(it) }
    }

val SharedPreferences.payByCard: Boolean get() = getPaymentVinculation()

/** Whether to offer remembering the card; reading the flag clears it. */
fun SharedPreferences.shouldAskToRememberCard(): Boolean = popRememberPayment()

fun getUserPassword(preferences: SharedPreferences): List<Int>? = preferences.getUserPassword()
