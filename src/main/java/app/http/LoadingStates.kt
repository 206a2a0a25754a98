package app.http

import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView

/** CardView.setLoadingState in the form that takes the card first. */
fun setLoadingState(card: CardView, loading: Boolean, text: TextView, progress: ProgressBar) = card.setLoadingState(loading, text, progress)
