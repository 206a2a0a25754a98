// Stand-in for the QR scanner's camera (a device): it opens no camera and shows nothing on its
// SurfaceView. Its frames come from still images: decodeFrame(bitmap) reads a code from a Bitmap with
// zxing and, while the scanner is started, hands the text to the callback. CodeScanner.current is the
// scanner started last (until it is released), so a run or a test can reach it.
package photo

import android.app.Activity
import android.graphics.Bitmap
import android.view.SurfaceView
import app.ui2.ScannerFrame
import app.ui2.ScannerSettings
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class CodeScanner(
    val fragment: Activity,
    val focusMarker: ScannerFrame,
    val scannerSettings: ScannerSettings,
    val surfaceView: SurfaceView,
    val marginForBar: Int,
    private val onCode: (String) -> Unit
) {
    var isStarted = false
        private set
    var isFlashOn = false
        private set
    private var released = false

    fun start() {
        if (released) return
        isStarted = true
        current = this
    }

    fun pause() {
        isStarted = false
    }

    fun release() {
        pause()
        released = true
        if (current === this) current = null
    }

    fun toggleFlash() {
        isFlashOn = !isFlashOn
    }

    /** Reads one still frame: the text of the code in it, or null. The callback gets it while started. */
    fun decodeFrame(frame: Bitmap): String? {
        val text = decode(frame, scannerSettings.formats) ?: return null
        if (isStarted) onCode(text)
        return text
    }

    companion object {
        var current: CodeScanner? = null
            private set

        /** The text of the first code of [formats] found in [bitmap], or null. */
        fun decode(bitmap: Bitmap, formats: List<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE)): String? {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
            val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true)
            return try {
                MultiFormatReader().decode(image, hints).text
            } catch (e: ReaderException) {
                null
            }
        }
    }
}
