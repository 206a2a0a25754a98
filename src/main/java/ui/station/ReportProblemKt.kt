/*
 * Builds the station problem-report screen: it opens the screen with a serialized station id,
 * validates the form and dispatches a report carrying the ids of uploaded photos.
 * openReportProblem clears earlier uploads and passes the station id as JSON. reportProblemView
 * reads that id back, picks the required fields from the session state, and binds the report state
 * and photo-upload state to the view. The photo strip is built as one add tile followed by one
 * tile per upload event, and createImageItem draws each upload tile from its event's stage. Both
 * send paths read the upload list when the button is clicked and keep only uploads that finished
 * successfully.
 */
package ui.station

import app.action.HelpAction
import app.action.PhotoAction
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.base.AppHelpers
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputLayout
import app.http.DataState
import common.HorizontalListView
import app.http.ListItem
import app.http.Result
import app.http.Result2
import app.http.describeParsingError
import app.http.isValidEmail
import app.http.logError
import app.http.setToolbar
import app.http.showAs
import app.http.subscribeOnce
import app.http.subscribeOnceExact
import app.http.toLoadState
import app.http.whenAttached
import app.charging.ImageSource
import app.charging.PhotoEvent
import app.charging.SessionState
import app.charging.StationId
import app.charging.UploadedPhoto
import app.ui2.activityOf
import app.ui2.clearImage
import app.ui2.createAlertDialog
import app.ui2.finish
import app.ui2.getString
import app.ui2.getStringExtra
import app.ui2.hide
import app.ui2.loadImage
import app.ui2.setVisible
import app.ui2.showSnackbar
import app.ui2.showToast
import extensions.textValue
import sk.zse.drive.R.id as ViewIds
import photo.PhotoUtils
import sk.zse.drive.R

/**
 * Returns a one-element list holding a tile whose controls follow the upload stage. After a
 * successful upload it shows the picture and a remove button, after a failed upload or compression
 * it offers a retry, and while compressing it shows a spinner.
 */
private fun createImageItem(photoEvent: PhotoEvent): List<ListItem> = listOf(R.layout.report_image.showAs {
    when (photoEvent) {
        is PhotoEvent.FinishUploading -> {
            when (val photoData = photoEvent.photoData) {
                is Result.Value -> {
                    // Removal is keyed by the event's source uri, the same uri used to start the
                    // upload.
                    findViewById<ImageView>(ViewIds.reportImageRemove).setOnClickListener { _ ->
                        AppHelpers.dispatchEvent(this, PhotoAction.PhotoUploaderRemoveId(photoEvent.uri))
                    }
                    val imageView = findViewById<SimpleDraweeView>(ViewIds.reportItemCover)
                    // The uploaded picture is requested at 120 by 120.
                    imageView.loadImage(photoData.value.url, 120, 120)
                }
                is Result.Failure -> {
                    // Retry restarts the upload with the uri, file path and file name kept on the
                    // failed event.
                    findViewById<ImageView>(ViewIds.reportImageRefresh).setOnClickListener { _ ->
                        AppHelpers.dispatchEvent(this, PhotoAction.PhotoUploadStart(photoEvent.uri, photoEvent.filePath, photoEvent.fileName))
                    }

                    // The error is logged and then shown on the activity's coordinator layout
                    // rather than inside the tile.
                    activityOf().findViewById<CoordinatorLayout>(ViewIds.reportCoordinator).showSnackbar(
                        photoData.value.logError().describeParsingError(
                            context,
                            getString(R.string.error_upload_image)
                        )
                    )
                }
                else -> Unit
            }
        }
        is PhotoEvent.PhotoPickedStartCompression -> {
            val imageView = findViewById<SimpleDraweeView>(ViewIds.reportItemCover)
            // Any earlier picture is cleared while a newly picked photo is compressed.
            imageView.clearImage()
        }
        is PhotoEvent.PhotoTakenStartCompression -> {
            val imageView = findViewById<SimpleDraweeView>(ViewIds.reportItemCover)
            imageView.clearImage()
        }
        is PhotoEvent.PhotoCompressionError -> {
            findViewById<ImageView>(ViewIds.reportImageRefresh).setOnClickListener { _ ->
                val cacheDir = context.filesDir
                // Retry repeats the step that matches the source: gallery photos go back through
                // PhotoPickCompression as a one-element uri list, and camera shots go through
                // PhotoTakeCompression. Any other source gets a listener that does nothing.
                when (photoEvent.type) {
                    ImageSource.GALLERY -> AppHelpers.dispatchEvent(this, PhotoAction.PhotoPickCompression(cacheDir, listOf(photoEvent.uri)))
                    ImageSource.PHOTO -> AppHelpers.dispatchEvent(this, PhotoAction.PhotoTakeCompression(cacheDir, photoEvent.uri))
                    else -> Unit
                }
            }
        }
        else -> Unit
    }
    // Visibility is set for every event, including those the when ignores. Remove shows only after
    // a successful upload, refresh after a compression or upload failure, and the spinner while
    // compressing or once compression finishes.
    findViewById<ImageView>(ViewIds.reportImageRemove).setVisible(photoEvent is PhotoEvent.FinishUploading && photoEvent.photoData is Result.Value)
    findViewById<ImageView>(ViewIds.reportImageRefresh).setVisible(photoEvent is PhotoEvent.PhotoCompressionError || (photoEvent is PhotoEvent.FinishUploading && photoEvent.photoData is Result.Failure))
    findViewById<ProgressBar>(ViewIds.reportImageLoading).setVisible(photoEvent is PhotoEvent.PhotoPickedStartCompression || photoEvent is PhotoEvent.PhotoTakenStartCompression || photoEvent is PhotoEvent.PhotoCompressionFinish)
})

/**
 * Starts the report activity for the given station.
 */
fun View.openReportProblem(stationId: StationId) {
    context.startActivity(Intent(context, ReportProblem::class.java).apply {
        // The uploader is cleared before the activity starts, so photos from an earlier report
        // don't show up in this one.
        AppHelpers.dispatchEvent(this@openReportProblem, PhotoAction.PhotoUploaderClear)
        // The station id is stored as Gson JSON under STATION_ID, and reportProblemView parses it
        // back from there.
        putExtra("STATION_ID", AppHelpers.gson().toJson(stationId))
    })
}

/**
 * Sets up the report problem screen once the view is attached; closes it when no station is given.
 */
fun View.reportProblemView() = whenAttached {
    val app = AppHelpers.appOf(this@reportProblemView)
    setToolbar(findViewById<Toolbar>(ViewIds.reportToolbar))
    findViewById<Toolbar>(ViewIds.reportToolbar).setTitle(getString(R.string.report_title))
    // An exception while parsing, or a null result such as from a missing extra, closes the screen
    // and skips the rest of the setup.
    val stationId = try {
        AppHelpers.gson().fromJson(getStringExtra("STATION_ID", null), StationId::class.java)
    } catch (e: Throwable) {
        null
    } ?: run {
        finish()
        return@whenAttached
    }
    // Session state is read once. Users in EmptyState or NotLogged see the contact block and must
    // fill every field in it, while Logged users must fill only the description. Any other state
    // leaves the send button without a listener.
    app.sessionState().subscribeOnceExact { state ->
        findViewById<LinearLayout>(ViewIds.reportUserInfo).setVisible(state is SessionState.EmptyState || state is SessionState.NotLogged)
        if (state is SessionState.EmptyState || state is SessionState.NotLogged) {
            val emailPair = findViewById<AppCompatEditText>(ViewIds.reportEmailEdit) to findViewById<TextInputLayout>(ViewIds.reportEmailLayout)
            val namePair = findViewById<AppCompatEditText>(ViewIds.reportNameEdit) to findViewById<TextInputLayout>(ViewIds.reportNameLayout)
            val surnamePair = findViewById<AppCompatEditText>(ViewIds.reportSurnameEdit) to findViewById<TextInputLayout>(ViewIds.reportSurnameLayout)
            val phonePair = findViewById<AppCompatEditText>(ViewIds.reportPhoneEdit) to findViewById<TextInputLayout>(ViewIds.reportPhoneLayout)
            val descPair = findViewById<AppCompatEditText>(ViewIds.reportDescEdit) to findViewById<TextInputLayout>(ViewIds.reportDescLayout)
            // The message field is not in this list, so it is optional and never marked as
            // required.
            val editList = listOf(
                emailPair,
                namePair,
                surnamePair,
                phonePair,
                descPair
            )
            editList.watchErrorClearing()
            findViewById<CardView>(ViewIds.reportButton).setOnClickListener {
                // Blank fields get the required error and the first blank one takes focus. The
                // email check then runs anyway and takes focus when the address is invalid, so
                // with a blank name and a bad email, focus ends on the email field.
                markRequiredFields(editList)
                editList.firstOrNull { it.first.textValue().isBlank() }?.first?.requestFocus()
                if (findViewById<AppCompatEditText>(ViewIds.reportEmailEdit).textValue().isValidEmail()) {
                    findViewById<TextInputLayout>(ViewIds.reportEmailLayout).error = null
                    findViewById<TextInputLayout>(ViewIds.reportEmailLayout).isErrorEnabled = false
                } else {
                    findViewById<TextInputLayout>(ViewIds.reportEmailLayout).isErrorEnabled = true
                    findViewById<TextInputLayout>(ViewIds.reportEmailLayout).error = getString(R.string.registration_basic_invalid_email)
                    findViewById<AppCompatEditText>(ViewIds.reportEmailEdit).requestFocus()
                }
                // Sending needs no blank field and a valid email. The email is checked again here
                // because the check above only sets or clears its error.
                if (!editList.any { it.first.textValue().isBlank() }) {
                    if (findViewById<AppCompatEditText>(ViewIds.reportEmailEdit).textValue().isValidEmail()) {
                        app.photoUploads().subscribeOnce { images ->
                            val name = findViewById<AppCompatEditText>(ViewIds.reportNameEdit).textValue()
                            val surname = findViewById<AppCompatEditText>(ViewIds.reportSurnameEdit).textValue()
                            val email = findViewById<AppCompatEditText>(ViewIds.reportEmailEdit).textValue()
                            val phone = findViewById<AppCompatEditText>(ViewIds.reportPhoneEdit).textValue()
                            val message = findViewById<AppCompatEditText>(ViewIds.reportMessageEdit).textValue()
                            val desc = findViewById<AppCompatEditText>(ViewIds.reportDescEdit).textValue()
                            // Only uploads that finished with a success state are kept, and their
                            // ids are sent. Failed, pending and compressing photos are dropped
                            // without notice.
                            val imageUrls = images.mapNotNull {
                                (it.value as? PhotoEvent.FinishUploading)?.photoData?.toLoadState() as? Result2.Success<DataState<UploadedPhoto>>
                            }.map { it.value.data!!.id }
                            // This anonymous report carries name, surname, email and phone, which
                            // sendReportIncident leaves out.
                            AppHelpers.dispatchEvent(this@reportProblemView, HelpAction.ReportIncident(stationId, name, surname, email, phone, message, desc, imageUrls))
                        }
                    }
                }
            }
        }
        else if (state is SessionState.Logged) {
            val descPair = findViewById<AppCompatEditText>(ViewIds.reportDescEdit) to findViewById<TextInputLayout>(ViewIds.reportDescLayout)
            val editList = listOf(
                descPair
            )
            editList.watchErrorClearing()
            findViewById<CardView>(ViewIds.reportButton).setOnClickListener {
                markRequiredFields(editList)
                editList.firstOrNull { it.first.textValue().isBlank() }?.first?.requestFocus()
                if (!editList.any { it.first.textValue().isBlank() }) {
                    // Only the description is required, and sendReportIncident sends no contact
                    // fields.
                    sendReportIncident(stationId)
                }
            }
        }
    }
    // The three section headers share one header layout; each gets its own title, and its divider
    // is hidden below.
    findViewById<View>(ViewIds.reportUserTitle).findViewById<TextView>(ViewIds.registrationHeaderTitle).text = getString(R.string.report_user_info)
    findViewById<View>(ViewIds.reportProblemTitle).findViewById<TextView>(ViewIds.registrationHeaderTitle).text = getString(R.string.report_problem_info)
    findViewById<View>(ViewIds.reportImageTitle).findViewById<TextView>(ViewIds.registrationHeaderTitle).text = getString(R.string.report_image_info)
    findViewById<View>(ViewIds.reportUserTitle).findViewById<View>(ViewIds.registrationHeaderDivider).hide()
    findViewById<View>(ViewIds.reportProblemTitle).findViewById<View>(ViewIds.registrationHeaderDivider).hide()
    findViewById<View>(ViewIds.reportImageTitle).findViewById<View>(ViewIds.registrationHeaderDivider).hide()
    // On success a toast is shown and the screen closes. On failure the error is logged and shown
    // in a snackbar while the form stays open for another try.
    bind(app.reportIncidentState()) { state ->
        if (state is Result2.Success) {
            context.showToast(getString(R.string.report_success))
            finish()
        }
        else if (state is Result2.Failure) {
            findViewById<CoordinatorLayout>(ViewIds.reportCoordinator).showSnackbar(
                state.error.logError().describeParsingError(
                    context,
                    getString(R.string.error_report_incident)
                )
            )
        }
        // The progress view shows only while the report is Pending.
        findViewById<View>(ViewIds.reportProgress).setVisible(state is Result2.Pending)
    }
    // On each upload change the strip is rebuilt with the add tile first, then one tile per upload
    // event in list order.
    bind(app.photoUploads()) { photoState ->
        findViewById<HorizontalListView>(ViewIds.reportPhotos).setItems(getAddImageItems() + photoState.map { createImageItem(it.value) }.flatten())
    }
}

/**
 * Sends the report for a logged-in user, passing only the station, message, description and photo
 * ids; the other ReportIncident fields are left at their defaults. The caller must validate the
 * description first.
 */
fun View.sendReportIncident(stationId: StationId) {
    val app = AppHelpers.appOf(this)
    app.photoUploads().subscribeOnce { images ->
        val message = findViewById<AppCompatEditText>(ViewIds.reportMessageEdit).textValue()
        val desc = findViewById<AppCompatEditText>(ViewIds.reportDescEdit).textValue()
        // Uses the same filter as the anonymous path: only FinishUploading events whose data maps
        // to a success contribute an id.
        val imageUrls = images.mapNotNull {
            when (val type = it.value) {
                is PhotoEvent.FinishUploading -> type.photoData?.toLoadState() as? Result2.Success<DataState<UploadedPhoto>>
                else -> null
            }
        }.map { it.value.data!!.id }
        AppHelpers.dispatchEvent(this, HelpAction.ReportIncident(stationId, message = message, description = desc, photos = imageUrls))
    }
}

/**
 * Adds a watcher to each edit text that clears its error as soon as its text changes, so an error
 * from the last send attempt goes away once the user edits that field.
 */
private fun List<Pair<AppCompatEditText, TextInputLayout>>.watchErrorClearing() = forEach {
    it.first.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            s.toString()
            // Both the edit text's own error and the layout's error display are cleared.
            it.first.error = null
            it.second.isErrorEnabled = false
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    })
}

/**
 * Only blank fields are marked. Errors on filled fields stay until the text watcher clears them on
 * the next edit. Inside the blank check, both inner conditions are true, so the required message
 * is always set.
 */
private fun View.markRequiredFields(list: List<Pair<AppCompatEditText, TextInputLayout>>) {
    list.forEach {
        if (it.first.textValue().isBlank()) {
            it.second.isErrorEnabled = it.first.textValue().isBlank()
            it.second.error = if (it.first.textValue().isBlank()) getString(R.string.registration_basic_required_param) else null
        }
    }
}

/**
 * The add tile opens a dialog to choose the camera or the gallery, or a limit notice when the
 * strip is full.
 */
private fun getAddImageItems(): List<ListItem> = listOf(R.layout.report_image_add.showAs {
    setOnClickListener {
        // The count includes this add tile, because the list is built as this tile plus one tile
        // per upload. A count below 4 therefore allows at most three photos: with 3 uploads there
        // are 4 items, and the limit dialog appears.
        if ((activityOf().findViewById<HorizontalListView>(ViewIds.reportPhotos).adapter?.itemCount
                ?: 0) < 4) {
            context.createAlertDialog(
                getString(R.string.report_upload_image),
                getString(R.string.report_image_message),
                positiveText = getString(R.string.report_photo),
                negativeText = getString(R.string.report_pick_from_gallery),
                pos = { PhotoUtils.photoFromCamera(this) },
                neg = { PhotoUtils.pickFromGallery(this) }
            )
        }
        else {
            context.createAlertDialog(
                getString(R.string.report_upload_limit_title),
                getString(R.string.report_upload_limit_desc),
                positiveText = getString(R.string.ok)
            )
        }
    }
})
