/*
 * Provides stateless Compose building blocks for screens: text styles at fixed sizes, buttons, a
 * loading spinner, two top bars, an error screen and an alert dialog. Every text helper passes its
 * text to Material Text with a fixed font size and DefaultLetterSpacing, so the helpers differ
 * only in size, weight and which parameters a caller may set. The larger pieces are built from the
 * smaller ones: showSimpleDialog wraps showAlertDialog in a Dialog, showAlertDialog and
 * showErrorState use TextActionButton, and both top bars use sectionLabel. None of these functions
 * holds state, and all behaviour arrives through the lambdas that callers pass in.
 */
package app.ui.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import sk.zse.drive.R
import java.util.Locale

/**
 * Draws the card content of an alert but opens no window of its own, so called directly it renders
 * inline, and showSimpleDialog is what places it in a dialog. The close button always appears and
 * calls onDismiss. The OK button appears only when onConfirm is non-null, so passing only
 * onDismiss gives a one-button info alert. Neither button hides anything by itself, so callers
 * must clear their own visibility state inside the lambdas.
 */
@Composable
fun showAlertDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)? = null
) {
    // The 24.dp outer padding plus fillMaxWidth makes the card span the dialog width minus its
    // margins. This relies on usePlatformDefaultWidth = false in showSimpleDialog, which removes
    // the platform width cap.
    Surface(
        modifier = Modifier
            .padding(24.dp)
            .fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = DefaultLetterSpacing
            )

            Text(
                text = message,
                color = Color.Black,
                fontSize = 16.sp,
                letterSpacing = DefaultLetterSpacing
            )

            // Alignment.End follows layout direction, so the buttons sit at the right in
            // left-to-right layouts. The top padding is added on top of the Column's 8.dp spacedBy
            // gap.
            Row(
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 24.dp)
            ) {
                TextActionButton(
                    onClick = onDismiss,
                    text = stringResource(R.string.payment_close_modal)
                )
                // Close is placed first, so when OK is shown it is the trailing button.
                if (onConfirm != null) {
                    TextActionButton(
                        onClick = onConfirm,
                        text = stringResource(R.string.payment_ok_modal)
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun showSimpleDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)? = null
) {
    // A back press or a tap outside raises onDismissRequest, which goes to the same onDismiss as
    // the close button, so every way out of the dialog runs one callback.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        showAlertDialog(
            title = title,
            message = message,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Body-size text at 16.sp where the caller must choose the weight and may also set color,
 * alignment and a modifier. Besides this one, only boldText and smallBoldText accept a modifier.
 */
@Composable
fun styledText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = Color.Black,
    fontWeight: FontWeight,
    textAlign: TextAlign = TextAlign.Start
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 16.sp,
        fontWeight = fontWeight,
        letterSpacing = DefaultLetterSpacing,
        textAlign = textAlign
    )
}

/**
 * captionText, smallText and tinyText differ only in size (14, 12 and 10 sp). Each one requires an
 * explicit fontWeight and accepts no modifier.
 */
@Composable
fun captionText(
    text: String,
    color: Color = Color.Black,
    fontWeight: FontWeight
) {
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        fontWeight = fontWeight,
        letterSpacing = DefaultLetterSpacing
    )
}

@Composable
fun smallText(
    text: String,
    color: Color = Color.Black,
    fontWeight: FontWeight
) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        fontWeight = fontWeight,
        letterSpacing = DefaultLetterSpacing
    )
}

@Composable
fun tinyText(
    text: String,
    color: Color = Color.Black,
    fontWeight: FontWeight
) {
    Text(
        text = text,
        color = color,
        fontSize = 10.sp,
        fontWeight = fontWeight,
        letterSpacing = DefaultLetterSpacing
    )
}

/**
 * Builds a full-screen white error page: a back arrow at the top-left, then a vertically centred
 * stack of image, title, subtitle and retry button. The two callbacks are independent. Nothing
 * here changes when retry is tapped, so the caller decides what to show next.
 */
@Composable
fun showErrorState(
    title: String,
    subtitle: String,
    onRetry: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .background(Color.White)
            .fillMaxSize()
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.Start)
        ) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }

        // fillMaxSize gives this Column the height left below the back button. spacedBy with
        // CenterVertically both keeps the items 16.dp apart and centres the whole group in that
        // space.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.img_something_wrong),
                contentDescription = "",
            )

            subtitleText(
                text = title
            )

            styledText(
                modifier = Modifier.padding(horizontal = 20.dp),
                text = subtitle,
                color = AccentColor,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center
            )

            // align(Alignment.End) overrides the Column's CenterHorizontally for this one child
            // only, so the retry button sits at the end edge, inset by 16.dp.
            TextActionButton(
                modifier = Modifier
                    .padding(end = 16.dp)
                    .align(Alignment.End),
                onClick = onRetry,
                text = stringResource(R.string.try_again),
            )
        }
    }
}

/**
 * Full-width outlined button with a 2.dp AccentColor border on a transparent background.
 * defaultMinSize sets only a 48.dp floor, so taller content grows the button instead of being
 * clipped. The label colour comes from MaterialTheme.colors.secondary.
 */
@Composable
fun OutlinedActionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    text: String
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp),
        border = BorderStroke(2.dp, AccentColor),
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = Color.Transparent,
            contentColor = AccentColor
        )
    ) {
        Text(
            text = text,
            color = MaterialTheme.colors.secondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = DefaultLetterSpacing
        )
    }
}

/**
 * headingText, sectionHeading, titleText, subtitleText and labelText form a bold scale of 34, 30,
 * 24, 20 and 18 sp. They take only text and color, with the weight fixed to bold and no modifier.
 */
@Composable
fun headingText(
    text: String,
    color: Color = Color.Black
) {
    Text(
        text = text,
        color = color,
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = DefaultLetterSpacing
    )
}

@Composable
fun sectionHeading(
    text: String,
    color: Color = Color.Black
) {
    Text(
        text = text,
        color = color,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = DefaultLetterSpacing
    )
}

@Composable
fun titleText(
    text: String,
    color: Color = Color.Black
) {
    Text(
        text = text,
        color = color,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = DefaultLetterSpacing
    )
}

@Composable
fun subtitleText(
    text: String,
    color: Color = Color.Black
) {
    Text(
        text = text,
        color = color,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = DefaultLetterSpacing
    )
}

@Composable
fun labelText(
    text: String,
    color: Color = Color.Black
) {
    Text(
        text = text,
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = DefaultLetterSpacing
    )
}

/**
 * boldText and smallBoldText are the bold 16 and 12 sp variants, and unlike the bold scale above
 * they do accept a modifier.
 */
@Composable
fun boldText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = Color.Black
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = DefaultLetterSpacing
    )
}

@Composable
fun smallBoldText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = Color.Black
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = DefaultLetterSpacing
    )
}

/**
 * Shows a fixed 50.dp spinner and takes no modifier, so callers position it by wrapping it in a
 * layout.
 */
@Composable
fun LoadingIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.size(50.dp)
    )
}

/**
 * isLoading is nullable, and only true counts as loading, so null behaves like false. While
 * loading, the button is disabled and its label is replaced by a 25.dp white spinner, so taps do
 * not reach onClick, and the 48.dp minimum height still holds.
 */
@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    isLoading: Boolean? = false,
    text: String
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp),
        enabled = isLoading != true
    ) {
        when (isLoading) {
            true -> CircularProgressIndicator(
                modifier = Modifier.size(25.dp),
                color = Color.White
            )
            else -> Text(
                text = text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = DefaultLetterSpacing
            )
        }

    }
}

/**
 * Flat text button whose label is upper-cased with the device's default Locale, so the casing
 * follows that language's rules (for example the Turkish dotted I). The modifier is applied to the
 * button, not to the text.
 */
@Composable
fun TextActionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    text: String
) {
    TextButton(
        onClick = onClick,
        modifier = modifier
    ) {
        Text(
            text.uppercase(Locale.getDefault()),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = DefaultLetterSpacing
        )
    }
}

/**
 * Wraps the back arrow and title in a Material TopAppBar, which supplies the standard app-bar
 * height and elevation. showTopBar below draws the same content as a plain full-width white Row
 * without those.
 */
@Composable
fun showTopBarWithNavigation(
    title: String,
    onNavigation: () -> Unit
) {
    TopAppBar(
        backgroundColor = Color.White,
        contentColor = Color.Black
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Tapping the arrow only calls onNavigation; nothing here navigates by itself.
            IconButton(onClick = onNavigation) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }

            sectionLabel(text = title)
        }
    }
}

@Composable
fun showTopBar(
    title: String,
    onNavigation: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onNavigation) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }

        sectionLabel(text = title)
    }
}

/**
 * Title text shared by both top bars: 20.sp, medium weight, 4.dp padding on every side. Its
 * explicit Color.Black overrides any contentColor supplied by the surrounding bar.
 */
@Composable
fun sectionLabel(
    text: String
) {
    Text(
        text = text,
        modifier = Modifier.padding(4.dp),
        fontWeight = FontWeight.Medium,
        color = Color.Black,
        fontSize = 20.sp,
        letterSpacing = DefaultLetterSpacing
    )
}
