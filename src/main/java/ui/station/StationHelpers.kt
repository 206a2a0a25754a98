package ui.station

import android.view.View
import app.charging.StationDetail
import photo.PhotoUtils

/*
 * The station's pin drawable and the photo pickers of the report screen.
 */

/** The pin drawable of the station. */
val StationDetail.markerIcon: Int get() = pinIcon()

/** Asks for the camera permission and takes a photo for the report. */
fun PhotoUtils.photoFromCamera(view: View) = with(this) { view.requestCameraPhoto() }

/** Picks a photo for the report from the gallery. */
fun PhotoUtils.pickFromGallery(view: View) = with(this) { view.pickFromGallery() }
