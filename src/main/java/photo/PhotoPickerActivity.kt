/*
 * Base activity that turns picker and camera results into calls to onImagePicked, onImagesPicked
 * or onPickCancelled, which subclasses override and which do nothing by default. The camera file's
 * Uri travels through PhotoUtils.resultSubject: it is stored there before the camera starts, read
 * back on a successful result, and cleared with a null wrapper afterwards and on destroy. Across
 * recreation, onSaveInstanceState saves the subject's current Uri and onCreate delivers it to
 * onImagePicked again.
 */
package photo

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import app.base.BaseActivity
import app.http.subscribeValues

@SuppressLint("Registered")
open class PhotoPickerActivity : BaseActivity() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                // The camera writes into the file whose Uri was stored before launch, so the Uri
                // comes from the subject rather than from the result Intent.
                PhotoUtils.REQUEST_CODE_CAMERA -> PhotoUtils.resultSubject.subscribeValues {
                    it?.uri?.let(this::onImagePicked)
                }
                PhotoUtils.REQUEST_CODE_PICK -> {
                    when {
                        // A single pick arrives as data and a multi-select as clipData; data is
                        // checked first, so when both are set only that one Uri is delivered.
                        data?.data != null -> {
                            onImagesPicked(listOf(data.data!!))
                        }
                        data?.clipData != null -> {
                            val uris = mutableListOf<Uri>()
                            for (i in 0 until data.clipData!!.itemCount) {
                                val uri = data.clipData!!.getItemAt(i).uri
                                uris.add(uri)
                            }
                            onImagesPicked(uris)
                        }
                    }
                }
            }
            // A cancel for either request code reaches onPickCancelled; any other result code
            // calls none of the callbacks.
            RESULT_CANCELED -> {
                onPickCancelled()
            }
        }
        // The camera's uri is done with, so a later recreation doesn't pick it again.
        if (requestCode == PhotoUtils.REQUEST_CODE_CAMERA) PhotoUtils.resultSubject.onNext(UriWrapper(null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A Uri saved before recreation is handed to onImagePicked again, so subclasses see it a
        // second time after a restart.
        savedInstanceState?.getParcelable<Uri>(EXTRA_SELECT_IMAGE)?.let(this::onImagePicked)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onSaveInstanceState has already run before destroy, so the saved Uri survives even
        // though the subject is cleared here.
        PhotoUtils.resultSubject.onNext(UriWrapper(null))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Null when nothing was ever emitted or the wrapper holds no Uri, in which case null is
        // stored under the key.
        val image = PhotoUtils.resultSubject.value
        outState.putParcelable(EXTRA_SELECT_IMAGE, image?.uri)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val EXTRA_SELECT_IMAGE = "PICKED_IMAGE"
    }

    open fun onPickCancelled() {
    }

    open fun onImagePicked(uri: Uri) {
    }

    open fun onImagesPicked(uris: List<Uri>) {
    }

}
