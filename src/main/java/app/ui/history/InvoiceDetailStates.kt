package app.ui.history

import app.http.Result2

/** The loaded state of a Success, under the name the invoice detail reads. */
internal val <V> Result2.Success<V>.dataState: V get() = value
