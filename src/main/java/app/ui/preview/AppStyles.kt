package app.ui.preview

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The names the screens use for the theme values of AppColors.kt.
 */
val DefaultLetterSpacing: TextUnit get() = letterSpacing
val LetterSpacing: TextUnit get() = letterSpacing

/** Red of outlined buttons and error subtitles: the theme's secondary colour. */
val AccentColor: Color = Color(0xFFB71C1C)
val colorError: Color = AccentColor

/** Background of the rounded info boxes. */
val CardBackground: Color = paleGray
val colorSurfaceTint: Color = paleGray

/** Body text on those boxes; also the colour of disabled or secondary labels. */
val TextColor: Color = darkGray
val colorOnPrimary: Color = mediumGray

/** The theme, under the name ComposeActivity uses. */
@Composable
fun ColorPrimary(content: @Composable () -> Unit) = AppTheme(content)

/**
 * Text helpers in the forms the screens call, on the scale of ScreenComponents.kt: description
 * and paragraph 16sp, caption 14, small 12.
 */
@Composable
fun descriptionText(text: String, color: Color = TextColor, fontWeight: FontWeight = FontWeight.Normal) =
    Text(text = text, color = color, fontSize = 16.sp, fontWeight = fontWeight, letterSpacing = DefaultLetterSpacing)

@Composable
fun paragraphText(text: String, color: Color = Color.Black, fontWeight: FontWeight = FontWeight.Normal) =
    Text(text = text, color = color, fontSize = 16.sp, fontWeight = fontWeight, letterSpacing = DefaultLetterSpacing)

@Composable
fun captionWithModifier(modifier: Modifier = Modifier, text: String, textColor: Color = Color.Black) =
    Text(text = text, modifier = modifier, color = textColor, fontSize = 14.sp, letterSpacing = DefaultLetterSpacing)

@Composable
fun captionText(modifier: Modifier = Modifier, text: String, color: Color = Color.Black) =
    captionWithModifier(modifier, text, color)

@Composable
fun smallText(text: String, color: Color = Color.Black) = smallText(text, color, FontWeight.Normal)

@Composable
fun titleText(modifier: Modifier, text: String, color: Color = Color.Black) =
    Text(text = text, modifier = modifier, color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = DefaultLetterSpacing)

@Composable
fun styledText(text: String, modifier: Modifier = Modifier, color: Color = Color.Black, textAlign: TextAlign = TextAlign.Start) =
    styledText(modifier, text, color, FontWeight.Normal, textAlign)

/** The toolbar title of a screen: the section label style. */
@Composable
fun toolbarTitle(text: String) = sectionLabel(text)
