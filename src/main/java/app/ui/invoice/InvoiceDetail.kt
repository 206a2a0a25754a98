/*
 * Composables that show a single invoice and guide its payment, plus helpers that start the
 * invoice detail activity. InvoiceDetailScreen keeps three remembered states: the remember-card
 * switch, the remember-card dialog flag and the privacy dialog flag. It hands these state holders
 * to small listener classes rather than copying their values. The pay button's PayInvoiceAction
 * raises one of the two dialog flags or starts the payment itself, and each dialog closes by
 * clearing its own flag. PaymentSuccessDialog, PaymentFailedDialog and PrivacyPolicyDialog take a
 * dismiss callback, and PrivacyPolicyDialog opens a tapped link on its next recomposition.
 */
package app.ui.invoice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.ui.history.InvoiceDetailActivity
import app.base.gson
import app.dates.format
import app.ui.preview.ActionButton
import app.ui.preview.CardBackground
import app.ui.preview.LetterSpacing
import app.ui.preview.OutlinedActionButton
import app.ui.preview.TextColor
import app.ui.preview.captionText
import app.ui.preview.descriptionText
import app.ui.preview.paragraphText
import app.ui.preview.rememberValue
import app.ui.preview.smallText
import app.ui.preview.titleText
import app.ui.preview.toolbarTitle
import app.news.Invoice
import app.news.InvoiceId
import app.news.ReportType
import sk.zse.drive.R
import app.http.toTwoDecimals
import app.ui2.openUrl
import java.util.Locale

/**
 * Shows the invoice header, date, amount and state, an optional remember-card switch, a pay button
 * while unpaid, two PDF download buttons and the two payment dialogs. When automaticPayment is
 * true, both the switch and the remember-card dialog are hidden. automaticPaymentExist is used
 * only by PayInvoiceAction.
 */
@Composable
fun InvoiceDetailScreen(
  onBack: () -> Unit,
  invoice: Invoice,
  automaticPayment: Boolean,
  automaticPaymentExist: Boolean,
  onInvoiceDownload: (reportType: ReportType) -> Unit,
) {
  // Decides the colors of the amount and state text and whether the pay button is shown.
  val invoicePaid = invoice.isPaid
  val context = LocalContext.current
  // Switch state seeded from automaticPayment. The inline switch, the remember-card dialog and
  // PayInvoiceAction all share it, so a choice made in one place is seen by the others.
  val automaticPaymentEnabled = rememberValue(automaticPayment)
  // True while the remember-card dialog should show. PayInvoiceAction sets it, and dismissing or
  // continuing clears it.
  val payInvoice = rememberValue(false)
  // True while the privacy dialog should show. PayInvoiceAction sets it when no automatic payment
  // exists, and HidePaymentAction or a dismiss clears it.
  val allowOrSaveInvoice = rememberValue(false)

  // The whole screen scrolls, so the download buttons below the card stay reachable when the
  // content is taller than the display.
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    Card(modifier = Modifier.fillMaxWidth(), backgroundColor = Color.White, elevation = 8.dp) {
      Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
          IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
          }
          // Title is the localized word for invoice, a space, then the invoice number.
          toolbarTitle(stringResource(R.string.invoice) + " " + invoice.invoiceNumber)
        }

        Row(
          Modifier.fillMaxWidth().padding(start = 16.dp, top = 32.dp, end = 16.dp),
          horizontalArrangement = Arrangement.SpaceBetween
        ) {
          captionText(text = stringResource(R.string.invoice_issued).uppercase(Locale.getDefault()), color = Color.Gray)
          captionText(text = stringResource(R.string.invoice_detail_sum), color = Color.Gray)
        }

        Row(
          Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
          horizontalArrangement = Arrangement.SpaceBetween
        ) {
          // A missing issue date shows as empty text instead of failing.
          smallText(invoice.createdAt?.format("dd MMMM yyyy") ?: "")
          // The amount is printed in plain (non-exponent) notation with a euro sign. An unpaid
          // amount uses the theme's secondary color.
          smallText(
            invoice.price.toTwoDecimals().toPlainString() + " €",
            if (invoicePaid) Color.Black else MaterialTheme.colors.secondary
          )
        }

        Column(
          Modifier
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(CardBackground)
            .padding(16.dp)
        ) {
          captionText(Modifier.padding(bottom = 8.dp), stringResource(R.string.inovice_detail_payment_statement), Color.Gray)
          // State text comes from the invoice state's own string resource and is red until the
          // invoice is paid.
          paragraphText(
            text = stringResource(invoice.invoiceState.translate),
            color = if (invoicePaid) Color.Black else Color.Red,
            fontWeight = FontWeight.Normal
          )
        }

        // The switch is offered only while automatic payment is off. Its value later feeds
        // PayInvoiceAction and the remember-card dialog.
        if (automaticPayment.not()) {
          Row(
            Modifier
              .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp)
              .fillMaxWidth()
              .clip(RoundedCornerShape(6.dp))
              .background(CardBackground)
              .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            // InvoiceSwitchListener only writes the state; nothing is dispatched until a payment
            // starts.
            Switch(checked = automaticPaymentEnabled.value, onCheckedChange = InvoiceSwitchListener(automaticPaymentEnabled))
            paragraphText(text = stringResource(R.string.invoice_detail_switch), fontWeight = FontWeight.Normal)
          }
        }

        // Only an unpaid invoice gets a pay button.
        if (invoicePaid.not()) {
          ActionButton(
            modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            onClick = PayInvoiceAction(
              automaticPaymentExist,
              allowOrSaveInvoice,
              context,
              payInvoice,
              invoice,
              automaticPayment,
              automaticPaymentEnabled
            ),
            text = stringResource(R.string.invoice_pay) + " " + invoice.price.toTwoDecimals().toPlainString() + " €"
          )
        }
      }
    }

    // Both download buttons show whether or not the invoice is paid. Each one just reports its
    // report type to the caller.
    OutlinedActionButton(
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
      onClick = { onInvoiceDownload.invoke(ReportType.INVOICE) },
      text = stringResource(R.string.invoice_detail_pdf)
    )
    OutlinedActionButton(
      modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
      onClick = { onInvoiceDownload.invoke(ReportType.DETAILED_REPORT) },
      text = stringResource(R.string.invoice_detail_listing_pdf)
    )

    // The remember-card dialog needs both the raised flag and automaticPayment false. With
    // automaticPayment true, a raised flag stays invisible.
    if (payInvoice.value && automaticPayment.not()) {
      Dialog(
        onDismissRequest = { payInvoice.value = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)
      ) {
        RememberCardDialog(
          onCardRemember = RememberCardListener(automaticPaymentEnabled),
          rememberCard = automaticPaymentEnabled.value,
          onContinue = ContinueToPaymentAction(context, invoice, automaticPaymentEnabled, payInvoice)
        )
      }
    }

    // Shown when PayInvoiceAction finds no automatic payment set up.
    if (allowOrSaveInvoice.value) {
      Dialog(
        onDismissRequest = { allowOrSaveInvoice.value = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)
      ) {
        // Closing this dialog, by agreeing or not, never starts a payment by itself.
        PrivacyPolicyDialog(
          onDismiss = HidePaymentAction(allowOrSaveInvoice)
        )
      }
    }
  }
}

/**
 * Confirmation after a payment. When automaticPayment is false it also offers a switch to turn on
 * automatic payments, and that choice is dispatched as soon as it is toggled.
 */
@Composable
fun PaymentSuccessDialog(
  automaticPaymentAvailable: Boolean,
  automaticPayment: Boolean,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // The switch starts on only when both flags are true. For example, available true with
  // automaticPayment false starts it off.
  val automaticPaymentEnabled = rememberValue(automaticPaymentAvailable && automaticPayment)
  Surface(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      titleText(text = stringResource(R.string.payment_payment_succesfull_title), color = Color.Black)
      descriptionText(
        stringResource(
          if (automaticPayment) {
            R.string.payment_payment_succesfull_text
          } else {
            R.string.payment_automatic_succesfull_text
          }
        ),
        TextColor,
        FontWeight.Normal
      )
      if (automaticPayment.not()) {
        Divider()
        titleText(text = stringResource(R.string.payment_automatic_title), color = Color.Black)
        descriptionText(stringResource(R.string.payment_automatic_succesfull_text2), TextColor, FontWeight.Normal)
        Row(
          Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(CardBackground)
            .padding(16.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // While automaticPaymentAvailable is false the listener drops every tap, so the switch
          // keeps its initial off state.
          Switch(
            checked = automaticPaymentEnabled.value,
            onCheckedChange = AutoPaymentToggleListener(automaticPaymentAvailable, automaticPaymentEnabled, context)
          )
          paragraphText(text = stringResource(R.string.payment_allow_ap), fontWeight = FontWeight.Normal)
        }
      }
      // Closing does not depend on the switch; any toggle was already dispatched when it was made.
      ActionButton(onClick = onDismiss, text = stringResource(R.string.payment_close_modal))
    }
  }
}

/**
 * Static failure alert whose single button only calls onDismiss.
 */
@Composable
fun PaymentFailedDialog(onDismiss: () -> Unit) {
  Surface(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
    Column(
      Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Image(painter = painterResource(R.drawable.ic_payment_alert), contentDescription = "")
      titleText(text = stringResource(R.string.payment_unsuccessful_title), color = Color.Black)
      descriptionText(stringResource(R.string.payment_unsuccessful_text), TextColor, FontWeight.Normal)
      ActionButton(onClick = onDismiss, text = stringResource(R.string.payment_close_modal))
    }
  }
}

/**
 * Stateless: the switch shows rememberCard and reports taps to onCardRemember. The caller must
 * feed the new value back in, or the switch will not move.
 */
@Composable
fun RememberCardDialog(
  onCardRemember: (Boolean) -> Unit,
  rememberCard: Boolean,
  onContinue: () -> Unit,
) {
  Surface(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
    Column(Modifier.padding(16.dp)) {
      captionText(
        text = stringResource(R.string.invoice_new).uppercase(Locale.getDefault()),
        color = MaterialTheme.colors.secondary
      )
      titleText(Modifier.padding(bottom = 8.dp), stringResource(R.string.invoice_detail_remember_card), Color.Black)
      descriptionText(stringResource(R.string.invoice_detail_remember_card_text), TextColor, FontWeight.Normal)
      Row(
        Modifier
          .padding(vertical = 8.dp)
          .fillMaxWidth()
          .clip(RoundedCornerShape(6.dp))
          .background(CardBackground)
          .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Switch(checked = rememberCard, onCheckedChange = onCardRemember)
        paragraphText(text = stringResource(R.string.invoice_detail_switch), fontWeight = FontWeight.Normal)
      }
      // Starts the payment through the caller's callback; this dialog does not close itself.
      ActionButton(onClick = onContinue, text = stringResource(R.string.invoice_detail_continue_to_payment))
    }
  }
}

/**
 * Consent dialog with a tappable privacy-policy link. Agree dispatches consent and then dismisses;
 * disagree only dismisses.
 */
@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
  val context = LocalContext.current
  Surface(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
    Column(Modifier.padding(16.dp)) {
      // Holds a tapped link until it has been opened once
      val openUri = rememberValue("")
      // A link tap sets openUri, and the recomposition that follows opens it here. Resetting it to
      // empty keeps later recompositions from opening it again.
      if (openUri.value != "") {
        val uriContext = LocalContext.current
        uriContext.openUrl(openUri.value)
        openUri.value = ""
      }
      // A Slovak default locale gets the Slovak policy link; any other language gets the English
      // one.
      val privacyLink = if (Locale.getDefault().language == Locale("sk").language) {
        stringResource(R.string.privacy_link_sk)
      } else {
        stringResource(R.string.privacy_link_en)
      }
      // Only the underlined second part carries the annotation. The first part and its trailing
      // space have none, so taps there open nothing.
      val policyText = buildAnnotatedString {
        append(stringResource(R.string.gdpr_modal_text_part1) + " ")
        // This tag must match the one PrivacyLinkClickListener looks up, or no tap will find the
        // link.
        pushStringAnnotation("policy", privacyLink)
        withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
          append(stringResource(R.string.gdpr_modal_text_part2))
        }
        // Closes the annotation so the link covers only the underlined part.
        pop()
      }
      titleText(Modifier.padding(bottom = 8.dp), stringResource(R.string.gdpr_modal_title), Color.Black)
      ClickableText(
        text = policyText,
        style = TextStyle.Default.copy(
          color = TextColor,
          fontSize = 14.sp,
          fontWeight = FontWeight.Normal,
          letterSpacing = LetterSpacing
        ),
        onClick = PrivacyLinkClickListener(policyText, openUri)
      )
      ActionButton(
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
        onClick = GdprAgreeAction(context, onDismiss),
        text = stringResource(R.string.gdpr_modal_agree)
      )
      // Disagree closes the dialog without dispatching any consent action.
      OutlinedActionButton(onClick = onDismiss, text = stringResource(R.string.gdpr_modal_disagree))
    }
  }
}

/**
 * Both extras are JSON strings keyed by class name, so the activity must read them with the same
 * keys and types. For example, automaticPayment true is stored as "true" under
 * "java.lang.Boolean".
 */
fun Context.openInvoiceDetail(invoiceId: InvoiceId, automaticPayment: Boolean) {
  startActivity(Intent(this, InvoiceDetailActivity::class.java).apply {
    putExtra(InvoiceId::class.java.name, gson.toJson(invoiceId, InvoiceId::class.java))
    // Keyed by the boxed class name (java.lang.Boolean)
    putExtra(Boolean::class.javaObjectType.name, gson.toJson(automaticPayment, Boolean::class.javaObjectType))
  })
}

/**
 * Sends only the invoice id, so the activity receives no automatic-payment extra from this path.
 */
fun View.openInvoiceDetail(invoiceId: InvoiceId) {
  context.startActivity(Intent(context, InvoiceDetailActivity::class.java).apply {
    putExtra(InvoiceId::class.java.name, gson.toJson(invoiceId, InvoiceId::class.java))
  })
}
