/*
 * Shows the remembered-card screen and opens it from elsewhere. The composable picks one of two
 * layouts depending on whether card digits are given, and passes each button press to the caller's
 * callbacks instead of acting on it. The two extension functions build the same Intent for
 * RememberedCardActivity and differ only in where the Context comes from. They store the optional
 * flag as a Gson JSON string under the boxed Boolean class name, so the receiving activity must
 * read that key and decode it the same way.
 */
package app.ui.automaticpayments

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ui.profile.RememberedCardActivity
import app.base.gson
import app.charging.stripNonNumeric
import java.util.Locale
import app.ui.preview.ActionButton
import app.ui.preview.TextActionButton
import app.ui.preview.captionWithModifier
import app.ui.preview.colorError
import app.ui.preview.colorOnPrimary
import app.ui.preview.colorSurfaceTint
import app.ui.preview.showTopBarWithNavigation
import app.ui.preview.styledText
import sk.zse.drive.R

@Composable
fun rememberedCardScreen(
    cardLastDigits: String?,
    onBack: () -> Unit,
    onRemoveCard: () -> Unit,
    onAddCard: () -> Unit
) {
    // Column
    Column(
        modifier = Modifier.fillMaxSize()
    ) {

        showTopBarWithNavigation(
            title = stringResource(R.string.remembered_card_title),
            onNavigation = onBack,
        )


        // Scroll view
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Top),
        ) {

            // Only null selects the no-card layout; an empty string still shows the card layout,
            // with just the dots.
            if (cardLastDigits != null) {

                // Text: remembered card description
                styledText(
                    stringResource(R.string.remembered_card_text),
                    textAlign = TextAlign.Justify,
                )

                // Card surface
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = colorSurfaceTint,
                    shape = RoundedCornerShape(5.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {

                        // Card ending header
                        captionWithModifier(
                            text = stringResource(R.string.remembered_card_card_ending).uppercase(Locale.getDefault()),
                            textColor = colorOnPrimary
                        )

                        // Masked card number
                        maskedCardNumber(lastDigits = cardLastDigits.stripNonNumeric())
                    }
                }

                // Remove card button
                TextActionButton(
                    modifier = Modifier.align(Alignment.End),
                    onClick = onRemoveCard,
                    text = stringResource(R.string.remembered_card_remove)
                )
            } else {
                // Text: no remembered card
                styledText(
                    stringResource(R.string.remembered_card_no_card_text),
                    textAlign = TextAlign.Justify,
                )

                // Add card button
                ActionButton(
                    onClick = onAddCard,
                    text = stringResource(R.string.remembered_card_add_new_card)
                )
            }

        }
    }
}

@Composable
fun maskedCardNumber(lastDigits: String) {
    // The Row's 4dp spacing applies between every child, and the per-dot end padding adds on top
    // of it.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Masked number representation: 3 groups of 4 dots + last digits
        repeat(12) { index ->
            // Extra space after every 4th dot
            val end = if ((index + 1) % 4 == 0) 6.dp else 0.dp
            // An empty Surface is drawn as a filled circle; the padding comes before size, so it
            // lies outside the 6dp dot.
            Surface(
                modifier = Modifier
                    .padding(end = end)
                    .size(6.dp),
                shape = CircleShape,
                color = colorError
            ) {
            }
        }
        // Placed after the twelfth dot, so it gets that dot's extra 6dp plus the Row's 4dp spacing
        // before it.
        styledText(
            text = lastDigits,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The extra key is the boxed Boolean class name, "java.lang.Boolean". The value is JSON text, so
 * true becomes "true" and null becomes "null". The intent carries no extra when hasCard is null.
 */
fun Context.openRememberedCard(hasCard: Boolean?) {
    val intent = Intent(
        this,
        RememberedCardActivity::class.java
    )
    intent.putExtra(
        Boolean::class.javaObjectType.name,
        gson.toJson(hasCard, Boolean::class.javaObjectType)
    )
    startActivity(intent)
}

/**
 * Does the same as openRememberedCard but starts the activity from the view's own context. The key
 * and encoding here must match openRememberedCard, or the receiving activity will read only one of
 * the two.
 */
fun View.openRememberedCardFromView(hasCard: Boolean?) {
    val context = this.context
    val intent = Intent(
        context,
        RememberedCardActivity::class.java
    )
    intent.putExtra(
        Boolean::class.javaObjectType.name,
        gson.toJson(hasCard, Boolean::class.javaObjectType)
    )
    context.startActivity(intent)
}
