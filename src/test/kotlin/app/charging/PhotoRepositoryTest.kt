/*
 * Runs `PhotoRepository.uploadPhoto` from start to finish: a picked or taken picture is
 * compressed, then uploaded as real multipart requests through OkHttp to the backend started by
 * BackendRule. Native graphics mode is used so the Bitmap JPEG encoding produces real image files.
 * `run` reduces one action, runs its effect and feeds every answered action back into itself, so
 * the state it returns is final. The tests then read the upload outcome or the compression error
 * from `photosState`, keyed by the photo's Uri.
 */
package app.charging

import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import app.action.Action
import app.action.AppState
import app.action.PhotoAction
import app.http.Request
import app.http.Result
import app.http.executeMultipart
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.BackendRule
import testing.runNow
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoRepositoryTest {
    @get:Rule val rule = BackendRule()
    @get:Rule val folder = TemporaryFolder()

    private val client = OkHttpClient()
    /**
     * The upload executor given to the repository sends each request as multipart with the shared
     * client.
     */
    private val multipart: (Request) -> app.http.Result<app.http.NetworkError, okhttp3.Response> = { executeMultipart(client, it) }
    /**
     * Copies the file at the Uri's path into the target file, overwriting any file already there.
     */
    private val store: (File, Uri) -> Unit = { file, uri -> File(uri.path!!).copyTo(file, overwrite = true) }

    private fun run(state: AppState, action: Action): AppState {
        // The orientation callback reports a normal orientation, so no rotation takes part in the
        // result.
        val (next, io) = PhotoRepository.uploadPhoto(multipart, state, action as PhotoAction, store) { ExifInterface.ORIENTATION_NORMAL }
        // Recursion through `fold` reduces each answered action in order, and their own effects
        // run in turn, until no more actions come back.
        return io.runNow().fold(next, ::run)
    }

    private fun state() = AppState("device", firebaseToken = app.charging.FirebaseToken(null, false))

    @Test
    fun aPickedPhotoIsCompressedAndUploaded() {
        val picture = folder.newFile("picture.jpg").apply {
            // A 3000×2000 JPEG at quality 90 gives a large source, so the compressed copy should
            // be measurably smaller.
            outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val uri = Uri.fromFile(picture)
        val state = run(state(), PhotoAction.PhotoPickCompression(folder.newFolder(), listOf(uri)))
        val done = state.photosState[uri] as PhotoEvent.FinishUploading
        // The upload finished with a value whose id is 1.
        assertEquals(1, (done.photoData as Result.Value).value.id)
        assertTrue(File(done.filePath).length() < picture.length())
    }

    @Test
    fun aFileThatIsNoPictureFailsCompression() {
        // A file named .jpg that holds plain text cannot be decoded as an image, so compression
        // fails before any upload.
        val uri = Uri.fromFile(folder.newFile("text.jpg").apply { writeText("no picture") })
        val state = run(state(), PhotoAction.PhotoTakeCompression(folder.newFolder(), uri))
        assertTrue(state.photosState[uri] is PhotoEvent.PhotoCompressionError)
    }
}
