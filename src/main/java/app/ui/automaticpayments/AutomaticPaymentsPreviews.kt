/*
 * Holds composable lambdas that each render one fixed state. One draws nothing, and two show
 * rememberedCardScreen centered inside a full-width white box with no-op callbacks. Those two
 * differ only in cardLastDigits: one passes a four-digit string and the other passes null.
 */
package app.ui.automaticpayments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

object AutomaticPaymentsPreviews {

    val emptyPreview: @Composable () -> Unit = {}

    /**
     * Sample with the last digits set to 4567. Every callback is empty, so taps do nothing.
     */
    val digitsPreview: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            rememberedCardScreen(
                cardLastDigits = "4567",
                onBack = {},
                onRemoveCard = {},
                onAddCard = {}
            )
        }
    }

    /**
     * Same layout and callbacks as digitsPreview.
     */
    val digitsNoTextPreview: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // A null cardLastDigits covers the case with no number to show.
            rememberedCardScreen(
                cardLastDigits = null,
                onBack = {},
                onRemoveCard = {},
                onAddCard = {}
            )
        }
    }

}
