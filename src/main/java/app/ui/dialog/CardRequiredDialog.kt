/*
 * Draws a padded, full-width card with a title, an explanation and a close button, all from string
 * resources. It keeps no state, so the caller decides when it is shown.
 */
package app.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.preview.ActionButton
import app.ui.preview.descriptionText
import app.ui.preview.titleText
import sk.zse.drive.R

/**
 * Tells that automatic payments need a saved card; its only action closes it.
 */
@Composable
fun CardRequiredDialog(onClose: () -> Unit) {
    Surface(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
        // Eight dp separate the title, text and button.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            titleText(text = stringResource(R.string.card_required_title))
            descriptionText(stringResource(R.string.card_required_text))
            // onClose is passed straight through, so hiding the dialog is left to the caller's
            // state.
            ActionButton(onClick = onClose, text = stringResource(R.string.payment_close_modal))
        }
    }
}
