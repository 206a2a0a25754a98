package ui.authorization

import android.content.Context

/** startAuthentication in the form BaseActivity calls it. */
fun startAuthentication(context: Context) = context.startAuthentication()
