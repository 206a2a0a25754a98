/*
 * Toggles the scanner camera flash on click, doing nothing while codeScanner is null.
 */
package photo

import android.view.View
import ui.charging.scanner.ScannerActivity

class FlashToggleListener(
    private val activity: ScannerActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.codeScanner?.toggleFlash()
    }
}
