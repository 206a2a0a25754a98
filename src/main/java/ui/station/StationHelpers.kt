package ui.station

import android.view.View
import app.charging.StationDetail
import photo.PhotoUtils

/*
 * The names the station and report screens use for members that exist under another name.
 */

/** The pin drawable of the station. */
val StationDetail.markerIcon: Int get() = pinIcon()

/** Asks for the camera permission and takes a photo for the report. */
fun PhotoUtils.photoFromCamera(view: View) = with(this) { view.requestCameraPhoto() }

/** Picks a photo for the report from the gallery. */
fun PhotoUtils.pickFromGallery(view: View) = with(this) { view.pickFromGallery() }
