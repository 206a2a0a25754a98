/*
 * Events for a photo flow: a picked or taken image is compressed, then uploaded, with compression
 * failures and the upload outcome reported as events.
 */
package app.charging

import android.net.Uri
import app.http.Result
import app.api.ApiError

sealed class PhotoEvent {
    data class PhotoPickedStartCompression(val uri: Uri) : PhotoEvent()
    data class PhotoTakenStartCompression(val uri: Uri) : PhotoEvent()

    data class PhotoCompressionFinish(val filePath: String) : PhotoEvent()
    /**
     * Carries the original uri, the output path, the thrown error and the image source.
     */
    data class PhotoCompressionError(val uri: Uri,
                                     val filePath: String,
                                     val result: Throwable,
                                     val type: ImageSource) : PhotoEvent()

    /**
     * photoData wraps the upload outcome, typed by ApiError and UploadedPhoto.
     */
    data class FinishUploading(val uri: Uri,
                               val filePath: String,
                               val fileName: String,
                               val photoData: Result<ApiError, UploadedPhoto>) : PhotoEvent()
}
