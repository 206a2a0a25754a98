package app.ui2

import android.widget.TextView
import io.reactivex.Observable

/** The textChanges stream in the call form. */
fun TextView.textChanges(): Observable<String> = textChanges
