/*
 * Defines the app's light Material theme. A color palette and a three-weight font family are built
 * once at file level, and AppTheme hands both to MaterialTheme. A letter spacing and four grays
 * stay public for direct use outside the theme.
 */
package app.ui.preview

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import sk.zse.drive.R

val letterSpacing: TextUnit = 0.4.sp

/**
 * Color(Long) reads each value as a packed 0xAARRGGBB integer.
 */
private val primaryColor: Color = Color(4294056970)

private val secondaryColor: Color = Color(4290190364)

private val backgroundColor: Color = Color(4293914607)

val mediumGray: Color = Color(4286874756)

val lightGray: Color = Color(4288914339)

val darkGray: Color = Color(4286216826)

val paleGray: Color = Color(4293980400)

/**
 * secondaryVariant reuses the secondary color; any slot not named here keeps the lightColors
 * default.
 */
private val colorPalette: Colors = lightColors(
    primary = primaryColor,
    secondary = secondaryColor,
    secondaryVariant = secondaryColor,
    background = backgroundColor,
    surface = Color.White,
    onBackground = Color.Black
)

/**
 * Only Normal, Medium and Bold weights have their own font resource in this family.
 */
private val fontFamily: FontFamily = FontFamily(
    Font(
        R.font.polo_web_regular,
        FontWeight.Normal
    ),
    Font(
        R.font.polo_web_medium,
        FontWeight.Medium
    ),
    Font(
        R.font.polo_web_bold,
        FontWeight.Bold
    )
)

/**
 * defaultFontFamily applies this family to every built-in text style that does not set its own.
 */
private val typography: Typography = Typography(
    defaultFontFamily = fontFamily
)

/**
 * Content wrapped here resolves MaterialTheme.colors and typography to the values above, while
 * shapes stay at Material defaults.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = colorPalette,
        typography = typography,
        content = content
    )
}
