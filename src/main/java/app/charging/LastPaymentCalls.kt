package app.charging

import android.content.SharedPreferences
import app.news.LastPayment

/** The last payment, stored through the positional form the card screens call. */
fun saveLastPayment(preferences: SharedPreferences, payment: LastPayment) = preferences.saveLastPayment(payment)
