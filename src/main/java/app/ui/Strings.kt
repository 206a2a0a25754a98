/*
 * Offers the app.ui2 Context string lookup as a plain function.
 */
package app.ui

import android.content.Context
import androidx.annotation.StringRes
import app.ui2.getStringResource

fun getStringResource(context: Context, @StringRes id: Int): String = context.getStringResource(id)
