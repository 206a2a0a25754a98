/*
 * Typed SharedPreferences accessors: each setter stores a value, often as Gson JSON, under a
 * string key that its getter reads back, and the getter falls back to a default when the key is
 * missing or decoding fails. Boolean flags are changed by passing the Set* editor objects to
 * editPref, and the pop functions read a flag before clearing it.
 */
package app.charging

import android.content.SharedPreferences
import app.base.AppHelpers
import app.data.prefs.CurrentLocation
import app.news.LastPayment
import app.ui2.editPref
import com.google.gson.reflect.TypeToken

fun SharedPreferences.enablePaymentVinculation() =
    editPref(SetPaymentVinculationTrue)

fun SharedPreferences.disablePaymentVinculation() =
    editPref(SetPaymentVinculationFalse)

fun SharedPreferences.setExactAlarmDialogShown(displayed: Boolean) =
    editPref { putBoolean("EXACT_ALARM_DIALOG", displayed) }

/**
 * A missing key passes null to Gson, which returns null, so Idle is the default.
 */
fun SharedPreferences.getChargingStatus(): ChargingState =
    AppHelpers.gson.fromJson(getString("CHARGING_STATUS_1", null), ChargingStatusWrapper::class.java)?.charging ?: ChargingState.Idle

/**
 * A missing key makes Gson return null, so a CurrentLocation holding null is returned.
 */
fun SharedPreferences.getCurrentLocation() =
    AppHelpers.gson.fromJson(getString("CURRENT_LOCATION", null), CurrentLocation::class.java)
      ?: CurrentLocation(null)

fun SharedPreferences.getFilter(): Filter =
    AppHelpers.gson.fromJson(getString("FILTER_2", null), Filter::class.java) ?: Filter()

fun SharedPreferences.getFirebaseToken() =
    AppHelpers.gson.fromJson(getString("FIREBASE_TOKEN", ""), FirebaseToken::class.java)
      ?: FirebaseToken(null, false)

/**
 * A parse failure, such as stored JSON that does not fit LastPayment, becomes null, and so does a
 * missing key.
 */
fun SharedPreferences.getLastPayment(): LastPayment? =
    try {
        AppHelpers.gson.fromJson(getString("LAST_VISITED_SCREEN", null), LastPayment::class.java)
    } catch (e: Exception) {
        null
    }

/**
 * The TypeToken keeps the List<Int> element type for Gson; a missing or cleared key gives null.
 */
fun SharedPreferences.getUserPassword(): List<Int>? =
    AppHelpers.gson.fromJson(getString("USER_PASSWORD", null), object : TypeToken<List<Int>>() {}.type)

fun SharedPreferences.getPaymentEmail(): String? =
    getString("PAYMENT_EMAIL", "")

/**
 * Catches Throwable, so malformed JSON or an unreadable stored state yields EmptyState instead of
 * propagating.
 */
fun SharedPreferences.getSession(): SessionState =
    try {
        AppHelpers.gson.fromJson(getString("SESSION_5", null), SessionWrapper::class.java)?.state
          ?: SessionState.EmptyState
    } catch (e: Throwable) {
        SessionState.EmptyState
    }

/**
 * getBoolean throws ClassCastException if the key holds a value of another type; that case reports
 * true, the same as a missing key.
 */
fun SharedPreferences.getAutoPaymentDialogVisible() =
    try {
        getBoolean("AUTO_PAYMENT_DIALOG_VISIBLE", true)
    } catch (e: Exception) {
        true
    }

fun SharedPreferences.getExactAlarmDialogShown() =
    try {
        getBoolean("EXACT_ALARM_DIALOG", false)
    } catch (e: Exception) {
        false
    }

/**
 * Putting null removes the key, so getUserPassword returns null afterwards.
 */
fun SharedPreferences.clearUserPassword() =
    edit().putString("USER_PASSWORD", null).apply()

fun SharedPreferences.setChargingStatus(charging: ChargingState) =
    editPref { putString("CHARGING_STATUS_1", AppHelpers.gson.toJson(ChargingStatusWrapper(charging))) }

fun SharedPreferences.setCurrentLocation(location: CurrentLocation) =
    edit().putString("CURRENT_LOCATION", AppHelpers.gson.toJson(location)).apply()

fun SharedPreferences.setFilter(filter: Filter) =
    editPref { putString("FILTER_2", AppHelpers.gson.toJson(filter)) }

/**
 * Writes only when the token value is non-null; otherwise nothing is stored and the call returns
 * null.
 */
fun SharedPreferences.setFirebaseToken(firebaseToken: FirebaseToken) =
    firebaseToken.value?.let {
        editPref { putString("FIREBASE_TOKEN", AppHelpers.gson.toJson(firebaseToken)) }
    }

fun SharedPreferences.saveLastPayment(payment: LastPayment) =
    editPref { putString("LAST_VISITED_SCREEN", AppHelpers.gson.toJson(payment)) }

fun SharedPreferences.setUserPassword(pass: List<Int>) =
    edit().putString("USER_PASSWORD", AppHelpers.gson.toJson(pass)).apply()

fun SharedPreferences.setPaymentEmail(email: String) =
    editPref { putString("PAYMENT_EMAIL", email) }

fun SharedPreferences.setSession(session: SessionState) =
    edit().putString("SESSION_5", AppHelpers.gson.toJson(SessionWrapper(session))).apply()

fun SharedPreferences.setAutoPaymentDialogVisible(visible: Boolean) =
    editPref { putBoolean("AUTO_PAYMENT_DIALOG_VISIBLE", visible) }

/**
 * Reads the flag before handing SetAutoPaymentFalse to editPref, so the caller gets the value from
 * before clearing; on a fresh store that value is true.
 */
fun SharedPreferences.popAutoPayment() =
    getBoolean("AUTO_PAYMENT", true)
        .also { editPref(SetAutoPaymentFalse) }

fun SharedPreferences.popRememberPayment() =
    getBoolean("REMEMBER_PAYMENT", true)
        .also { editPref(SetRememberPaymentFalse) }

fun SharedPreferences.popWalkthrough() =
    getBoolean("WALKTHROUGH", true)
        .also { editPref(SetWalkthroughFalse) }

/**
 * Defaults to true, so this reads true until disablePaymentVinculation stores false.
 */
fun SharedPreferences.getPaymentVinculation() =
    getBoolean("PAYMENT_VINCULATION", true)
