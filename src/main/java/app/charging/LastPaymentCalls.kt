package app.charging

import android.content.SharedPreferences
import app.news.LastPayment

/** The last visited payment screen, stored through the positional form the card screens call. */
fun setLastVisitedScreen(preferences: SharedPreferences, screen: LastPayment) = preferences.setLastVisitedScreen(screen)
