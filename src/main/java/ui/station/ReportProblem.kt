/*
 * Problem-report screen built on PhotoPickerActivity. It binds the report layout with
 * reportProblemView and turns picked photos into compression actions.
 */
package ui.station

import app.action.PhotoAction
import android.net.Uri
import android.os.Bundle
import android.view.View
import base.dispatchEvent
import photo.PhotoPickerActivity
import sk.zse.drive.R
import ui2.bindLayout

class ReportProblem : PhotoPickerActivity() {
    /**
     * A single image and a list of images go out as different actions, and both carry filesDir.
     */
    override fun onImagePicked(uri: Uri) {
        dispatchEvent(PhotoAction.PhotoTakeCompression(filesDir, uri))
    }

    override fun onImagesPicked(uris: List<Uri>) {
        dispatchEvent(PhotoAction.PhotoPickCompression(filesDir, uris))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.report, View::reportProblemView)
    }
}
