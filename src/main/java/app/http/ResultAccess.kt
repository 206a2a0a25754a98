package app.http

import android.content.Context
import app.api.ApiError

/** The value of a Success, null for every other state. */
fun <V> Result2<*, V>.rightOrNull(): V? = (this as? Result2.Success)?.value

fun fromHtmlCompat(text: String) = text.fromHtmlCompat()

/* The error texts in the forms the account screens call; none is ever missing, so they are plain Strings. */
fun ApiError.describeMessage(context: Context): String = describeError(context).orEmpty()

fun describeError(error: ApiError, context: Context): String = error.describeError(context).orEmpty()

fun describeParsingError(error: ApiError, context: Context, default: String? = null): String =
    error.describeParsingError(context, default).orEmpty()
