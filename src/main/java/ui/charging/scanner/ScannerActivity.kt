/*
 * Shows a camera code scanner once the camera permission is granted and pushes each decoded code
 * into scannedCodes. onResume builds a fresh scanner each time, onPause pauses it and onDestroy
 * releases it.
 */
package ui.charging.scanner

import android.Manifest
import android.os.Bundle
import android.view.SurfaceView
import android.widget.FrameLayout
import app.base.BaseActivity
import app.http.subscribeOnce
import app.ui2.getStringResource
import app.ui2.scannerFrame
import app.ui2.scannerSettings
import app.ui2.setContentLayout
import app.ui2.showToast
import sk.zse.drive.R.id as ViewIds
import photo.CodeScanner
import photo.attachScanner
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.subjects.PublishSubject
import sk.zse.drive.R

class ScannerActivity: BaseActivity() {

    /**
     * A PublishSubject hands each code only to observers subscribed when the code arrives, so
     * earlier codes are not replayed to later subscribers.
     */
    val scannedCodes = PublishSubject.create<String>()
    /**
     * Stays null until the permission is granted, which is why pause and release use safe calls.
     */
    var codeScanner: CodeScanner? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.scanner, ::attachScanner)
    }


    override fun onDestroy() {
        super.onDestroy()

        codeScanner?.release()
    }


    override fun onPause() {
        super.onPause()
        codeScanner?.pause()
    }

    override fun onResume() {
        super.onResume()
        // The permission is requested on every resume. If it is denied, the user sees a toast and
        // the screen closes without creating a scanner.
        RxPermissions(this).requestEach(Manifest.permission.CAMERA).subscribeOnce { response ->
            if (response.granted) {
                val surface = SurfaceView(this)
                // The container is cleared first, so the surface from an earlier resume does not
                // pile up beside the new one.
                findViewById<FrameLayout>(ViewIds.scannerContainer).removeAllViews()
                findViewById<FrameLayout>(ViewIds.scannerContainer).addView(surface)
                // The scanner of an earlier resume is released before a new one takes its place.
                codeScanner?.release()
                codeScanner = CodeScanner(
                    fragment = this,
                    focusMarker = scannerFrame(),
                    scannerSettings = scannerSettings(),
                    surfaceView = surface,
                    marginForBar = 256
                ) { code ->
                    scannedCodes.onNext(code)
                }
                codeScanner?.start()
            } else {
                showToast(getStringResource(R.string.camera_permissions))
                finish()
            }
        }

    }
}
