package app.http

/** The value of a Success, else null: rightOrNull in the call form the invoice detail uses. */
fun <E, V> Result2<E, V>.right(): V? = rightOrNull
