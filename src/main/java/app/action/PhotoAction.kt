/*
 * Actions for the photo pipeline: picking several uris or taking one photo with a target
 * directory, then compression done, upload start and finish, and removing one uri or clearing all.
 */
package app.action

import app.api.ApiError
import app.charging.ImageSource
import app.charging.UploadedPhoto
import app.http.Result
import android.net.Uri
import java.io.File

sealed class PhotoAction : Action() {
    data class PhotoPickCompression(val fileDir: File, val uris: List<Uri>) : PhotoAction()

    data class PhotoTakeCompression(val fileDir: File, val uri: Uri) : PhotoAction()

    /**
     * Holds the source uri beside the Result typed Throwable and Uri, along with the file path,
     * the file name and the ImageSource.
     */
    data class PhotoDoneCompression(val uri: Uri, val result: Result<Throwable, Uri>, val filePath: String, val fileName: String, val type: ImageSource) :
        PhotoAction()

    data class PhotoUploadStart(val uri: Uri, val filePath: String, val fileName: String) : PhotoAction()

    /**
     * Repeats the uri, path and name from the start action, so the UploadedPhoto Result stays tied
     * to its source.
     */
    data class PhotoUploadFinish(val uri: Uri, val filePath: String, val fileName: String, val imageInfo: Result<ApiError, UploadedPhoto>) :
        PhotoAction()

    /**
     * Identifies the entry to remove by uri alone.
     */
    data class PhotoUploaderRemoveId(val uri: Uri) : PhotoAction()

    object PhotoUploaderClear : PhotoAction()
}
