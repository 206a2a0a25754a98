/*
 * Moves each photo through the steps compress, store and upload by turning PhotoAction events into
 * new AppState values and loaders. A pick or a take makes loaders that call compress, which emits
 * PhotoDoneCompression. A success queues PhotoUploadStart, and its multipart request ends in
 * PhotoUploadFinish. Both photo maps are keyed by the source Uri, so every step for one photo
 * overwrites the same entry. Only PhotoUploaderRemoveId and PhotoUploaderClear remove entries.
 */
package app.charging

import android.net.Uri
import app.action.Action
import app.action.AppState
import app.action.PhotoAction
import app.api.apiUrl
import app.api.authHeaders
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.child
import app.http.toLoadState
import app.http.getInt
import app.http.getString
import app.http.listIo
import app.http.noIo
import app.http.singleIo
import app.network.executeJson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Response
import photo.PhotoUtils

/**
 * Photos for a report, each keyed by the Uri it was picked or taken from: copied into a file of
 * the given folder, compressed (resized and turned upright), then uploaded. photosState holds the
 * step each one is at, photosUpload the upload's result.
 */
object PhotoRepository {

    /**
     * The file copy and the orientation lookup come in as functions, and the multipart request is
     * sent through httpMultiPart, so this object opens no file or stream itself.
     */
    fun uploadPhoto(
        httpMultiPart: (Request) -> Result<NetworkError, Response>,
        state: AppState,
        msg: PhotoAction,
        mediumStore: (File, Uri) -> Unit,
        mediumOrientation: (Uri) -> Int
    ): Pair<AppState, Loader<Action>> = when (msg) {
        is PhotoAction.PhotoPickCompression -> {
            // The list index goes into the file name, so photos picked at the same moment get
            // different files. Example: three uris give times now, now + 1 ms and now + 2 ms.
            val files = msg.uris.mapIndexed { index, uri -> uri to imageFile(msg.fileDir, index) }
            // Every picked uri is marked as compressing at once. The loader then compresses them
            // one after another and yields one PhotoDoneCompression for each.
            state.copy(photosState = state.photosState + msg.uris.map { it to PhotoEvent.PhotoPickedStartCompression(it) }) to
                    listIo { files.map { (uri, file) -> compress(uri, file, ImageSource.GALLERY, mediumStore, mediumOrientation) } }
        }
        is PhotoAction.PhotoTakeCompression -> {
            // A taken photo is a single file, so the index is 0.
            val file = imageFile(msg.fileDir, 0)
            // The taken uri gets its own entry in the map, so earlier photos keep their state.
            state.copy(photosState = state.photosState + (msg.uri to PhotoEvent.PhotoTakenStartCompression(msg.uri))) to
                    singleIo { compress(msg.uri, file, ImageSource.PHOTO, mediumStore, mediumOrientation) }
        }
        is PhotoAction.PhotoDoneCompression -> when (val result = msg.result) {
            is Result.Value -> state.copy(photosState = state.photosState + (msg.uri to PhotoEvent.PhotoCompressionFinish(msg.filePath))) to
                    singleIo { PhotoAction.PhotoUploadStart(msg.uri, msg.filePath, msg.fileName) }
            is Result.Failure -> state.copy(
                photosState = state.photosState + (msg.uri to PhotoEvent.PhotoCompressionError(msg.uri, msg.filePath, result.value, msg.type))
            ) to noIo()
        }
        // A retry of a failed upload starts here too.
        is PhotoAction.PhotoUploadStart -> {
            // The token comes from a Logged or a NotLogged session and is null when there is
            // neither.
            val token = (state.session as? SessionState.Logged)?.token ?: (state.session as? SessionState.NotLogged)?.token
            // The photo is set back to CompressionFinish, so a retry after a failed upload shows
            // the compressed file again while the upload is Pending.
            state.copy(
                photosState = state.photosState + (msg.uri to PhotoEvent.PhotoCompressionFinish(msg.filePath)),
                photosUpload = state.photosUpload + (msg.uri to Result2.Pending)
            ) to singleIo {
                // The compressed file is sent through its path and name, which were carried along
                // from compress.
                val request = Request.MultipartRequest(apiUrl("v4.3/photos"), authHeaders(token), imageUrl = msg.filePath, imageName = msg.fileName)
                // Success and failure both end in PhotoUploadFinish, which keeps the uri, path and
                // name, so a failed upload can be started again.
                PhotoAction.PhotoUploadFinish(msg.uri, msg.filePath, msg.fileName, executeJson(request, httpMultiPart) {
                    // id, url and fileName are all required in the upload answer.
                    UploadedPhoto(it.child("id").getInt(), it.child("url").getString(), it.child("fileName").getString())
                })
            }
        }
        is PhotoAction.PhotoUploadFinish -> state.copy(
            photosState = state.photosState + (msg.uri to PhotoEvent.FinishUploading(msg.uri, msg.filePath, msg.fileName, msg.imageInfo)),
            photosUpload = state.photosUpload + (msg.uri to msg.imageInfo.toLoadState())
        ) to noIo()
        is PhotoAction.PhotoUploaderRemoveId -> state.copy(photosState = state.photosState - msg.uri, photosUpload = state.photosUpload - msg.uri) to noIo()
        is PhotoAction.PhotoUploaderClear -> state.copy(photosState = emptyMap(), photosUpload = emptyMap()) to noIo()
    }

    // Named like PhotoUtils.createImageFile's files (deleteOldPhotos reads the date back), a
    // millisecond apart for the photos of one pick.
    private fun imageFile(dir: File, index: Int) =
        File(dir, SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date(System.currentTimeMillis() + index)) + ".jpg")

    /**
     * Any Throwable raised while copying, reading the orientation or resizing becomes a Failure,
     * so this function returns an action and does not throw.
     */
    private fun compress(uri: Uri, file: File, type: ImageSource, mediumStore: (File, Uri) -> Unit, mediumOrientation: (Uri) -> Int): Action {
        val result: Result<Throwable, Uri> = try {
            mediumStore(file, uri)
            PhotoUtils.resizeAndRotate(file.path, mediumOrientation(uri))
            // On success the result is the Uri of the local copy, not the source Uri.
            Result.Value(Uri.fromFile(file))
        } catch (e: Throwable) {
            Result.Failure(e)
        }
        // The source uri stays the key, and the path and name of the copy travel on so that
        // PhotoUploadStart can upload it.
        return PhotoAction.PhotoDoneCompression(uri, result, file.path, file.name, type)
    }
}
