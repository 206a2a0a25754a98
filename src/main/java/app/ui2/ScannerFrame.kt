package app.ui2

import android.graphics.Color
import com.google.zxing.BarcodeFormat

/**
 * The frame that marks, over the camera preview, where a code is looked for: a square whose side
 * is [sizeRatio] of the preview's shorter side, drawn in [color].
 */
data class ScannerFrame(val sizeRatio: Float, val color: Int)

/**
 * What the code scanner reads ([formats]) and whether the camera keeps refocusing.
 */
data class ScannerSettings(val formats: List<BarcodeFormat>, val autoFocus: Boolean)

/** The scanner screen's frame: a white square of 70 % of the preview. */
fun scannerFrame() = ScannerFrame(sizeRatio = 0.7f, color = Color.WHITE)

/** The scanner screen reads QR codes only, with continuous focus. */
fun scannerSettings() = ScannerSettings(formats = listOf(BarcodeFormat.QR_CODE), autoFocus = true)
