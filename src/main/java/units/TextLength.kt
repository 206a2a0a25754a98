package units

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * A length in text: Compose's TextUnit, in sp.
 */
typealias TextLength = TextUnit

fun textLength(value: Int): TextLength = value.sp
