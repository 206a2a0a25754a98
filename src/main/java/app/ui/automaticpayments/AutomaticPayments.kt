/*
 * Renders the automatic-payments settings screen in Compose and adds helpers that open its
 * activity. Two remembered flags drive the screen: the switch's checked state, and a flag that
 * shows a card-required dialog once it is set. Both the switch and the add-card button check
 * hasCard first. With no card they only raise that flag; with a card they dispatch an
 * InvoiceAction through AppHelpers.
 */
package app.ui.automaticpayments

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.action.InvoiceAction
import app.base.AppHelpers
import app.charging.saveLastPayment
import app.news.LastPayment
import app.news.Screen
import app.ui.dialog.CardRequiredDialog
import app.ui.preview.ActionButton
import app.ui.preview.ComposeExtensions
import app.ui.preview.colorOnPrimary
import app.ui.preview.colorSurfaceTint
import app.ui.preview.showTopBarWithNavigation
import app.ui.preview.styledText
import app.ui.profile.AutomaticPaymentsActivity
import app.ui2.getDefaultPreferences
import sk.zse.drive.R

@Composable
fun AutomaticPaymentsScreen(enabled: Boolean, canToggle: Boolean, onBack: () -> Unit, hasCard: Boolean) {
    val context = LocalContext.current
    // The switch starts checked only when toggling is allowed and payments are enabled. For
    // example, enabled = true with canToggle = false shows it off.
    val allowAutomaticPayments = ComposeExtensions.rememberMutableStateOf(canToggle && enabled)
    // Either control sets this when the user acts without a card. Dismissing or closing the dialog
    // below clears it.
    val userAttemptedToAllowAutomaticPayments = ComposeExtensions.rememberMutableStateOf(false)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Top),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        showTopBarWithNavigation(stringResource(R.string.automatic_payments), onBack)

        styledText(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = stringResource(R.string.automatic_payments_text),
            fontWeight = FontWeight.Normal
        )

        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(6.dp))
                .background(colorSurfaceTint)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When canToggle is false the handler ignores every change, so the switch stays at its
            // initial unchecked value.
            Switch(
                checked = allowAutomaticPayments.value,
                onCheckedChange = {
                    if (canToggle) {
                        if (!hasCard) {
                            userAttemptedToAllowAutomaticPayments.value = true
                        } else {
                            // Local state is updated before dispatching, so the switch shows the
                            // new value while InvoiceAction.AutomaticPayments carries it out.
                            allowAutomaticPayments.value = it
                            AppHelpers.dispatchEvent(context, InvoiceAction.AutomaticPayments(it))
                        }
                    }
                }
            )

            // The label uses colorOnPrimary instead of onSurface when toggling is not allowed,
            // which sets it apart from the enabled state.
            styledText(
                text = stringResource(R.string.automatic_payments_allow),
                color = if (canToggle)
                    MaterialTheme.colors.onSurface
                else
                    colorOnPrimary,
                fontWeight = FontWeight.Normal
            )
        }

        // The add-card button appears only when the switch cannot be toggled.
        if (!canToggle) {
            ActionButton(
                modifier = Modifier.padding(horizontal = 16.dp),
                onClick = {
                    if (!hasCard) {
                        userAttemptedToAllowAutomaticPayments.value = true
                    } else {
                        // Saves a LastPayment for Screen.AUTOMATIC_PAYMENT, with null as its
                        // second argument, to the default preferences before dispatching
                        // RememberCard(true).
                        saveLastPayment(context.getDefaultPreferences(), LastPayment(Screen.AUTOMATIC_PAYMENT, null))
                        AppHelpers.dispatchEvent(context, InvoiceAction.RememberCard(true))
                    }
                },
                text = stringResource(R.string.automatic_payments_add_card)
            )
        }
    }

    // Shown when automatic payments are requested without a card on file
    if (userAttemptedToAllowAutomaticPayments.value) {
        // Setting usePlatformDefaultWidth to false lets CardRequiredDialog set its own width
        // instead of taking the platform dialog width.
        Dialog(
            onDismissRequest = { userAttemptedToAllowAutomaticPayments.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            CardRequiredDialog(onClose = { userAttemptedToAllowAutomaticPayments.value = false })
        }
    }
}

/**
 * Starts AutomaticPaymentsActivity from any Context with an explicit intent.
 */
fun Context.startAutomaticPayments() {
    startActivity(Intent(this, AutomaticPaymentsActivity::class.java))
}

/**
 * Same as the Context version, but builds the intent from the view's context.
 */
fun View.startAutomaticPayments() {
    context.startActivity(Intent(context, AutomaticPaymentsActivity::class.java))
}
