/*
 * Small helpers used across the UI: toggling list membership, card loading states, email checks,
 * rounding, toolbar back navigation and HTML parsing.
 */
package app.http

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Patterns
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import app.ui2.getActivity
import app.ui2.setVisible

import java.math.BigDecimal
import java.math.RoundingMode

import sk.zse.drive.R

/**
 * Removes the first occurrence if it is present, otherwise appends: [a,b] with b gives [a], and
 * [a] with b gives [a,b].
 */
fun <A> List<A>.toggleInList(element: A): List<A> {
	return if (element in this) this - element else this + element
}

fun <T> Iterable<T>.toggleInIterable(element: T): List<T> {
	return if (element in this) this - element else this + element
}

/**
 * While loading, the card ignores clicks and focus and shows the progress bar in place of its
 * text.
 */
fun CardView.setLoadingState(
	loading: Boolean,
	text: TextView,
	progress: ProgressBar
) {
	isClickable = !loading
	isFocusable = !loading
	text.setVisible(!loading)
	progress.setVisible(loading)
}

fun String.isValidEmail(): Boolean {
	return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/**
 * Rounds half up to two places, so 1.005 becomes 1.01 and 1.004 becomes 1.00.
 */
fun BigDecimal.toTwoDecimals(): BigDecimal {
	return setScale(2, RoundingMode.HALF_UP)
}

fun View.setToolbar(toolbar: Toolbar) {
	toolbar.setNavigationOnClickListener { getActivity().finish() }
	toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
}

fun String.fromHtmlCompat(): Spanned {
	// FROM_HTML_MODE_LEGACY needs API 24, so older versions fall back to the deprecated
	// one-argument overload.
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
	} else @Suppress("DEPRECATION") Html.fromHtml(this)
}

fun <A> A.passThrough(tag: String): A {
	return this
}
