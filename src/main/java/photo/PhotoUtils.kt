/*
 * Helpers for capturing, picking and processing JPEG photos. For camera capture, the CAMERA
 * permission is requested through RxPermissions. A timestamped file is then created in filesDir
 * and shared through a FileProvider. Its file Uri is recorded in resultSubject, and the capture is
 * started under REQUEST_CODE_CAMERA for PhotoPickerActivity to handle. Gallery picking starts
 * ACTION_PICK under REQUEST_CODE_PICK. resizeAndRotate shrinks an image file to fit 1920x1080 and
 * rewrites it rotated. deleteOldPhotos removes timestamped JPEGs more than a day old.
 */
package photo

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.view.View

import androidx.core.content.FileProvider

import app.data.prefs.recordNonFatal
import app.ui2.activityOf
import app.util.formatDate

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import io.reactivex.subjects.BehaviorSubject

import com.tbruyelle.rxpermissions2.RxPermissions

object PhotoUtils {
    const val REQUEST_CODE_CAMERA = 1234
    const val REQUEST_CODE_PICK = 1235

    /**
     * A BehaviorSubject replays its latest value to new subscribers, so a result that arrives
     * after recreation still finds the stored camera Uri.
     */
    private val pickedImages = BehaviorSubject.create<UriWrapper>()

    val resultSubject: BehaviorSubject<UriWrapper>
        get() = pickedImages

    @Suppress("unused")
    fun calculateInSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        val rawHeight = options.outHeight
        val rawWidth = options.outWidth

        var inSampleSize = 1
        if (rawHeight > height || rawWidth > width) {

            val halfHeight = rawHeight / 2
            val halfWidth = rawWidth / 2

            while (halfHeight / inSampleSize >= height && halfWidth / inSampleSize >= width) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    @Suppress("unused")
    fun resizeAndRotate(filePath: String, exif: Int?) {
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        // The first decode reads only the bounds, filling outWidth and outHeight without
        // allocating pixels.
        var bitmapRatio = options.outWidth.toFloat() / options.outHeight
        var maxHeight = 1080f
        var maxWidth = 1920f
        var actualHeight = options.outHeight.toFloat()
        var actualWidth = options.outWidth.toFloat()

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Compares the image's aspect with 16:9 to pick the limiting side. A 4000x3000 image
            // (1.33) is height-limited: its scale is 1080/3000 = 0.36, giving 1440x1080.
            if (bitmapRatio < maxWidth / maxHeight) {
                //adjust width according to maxHeight
                bitmapRatio = maxHeight / actualHeight
                actualWidth = (actualWidth * bitmapRatio).toInt().toFloat()
                actualHeight = maxHeight.toInt().toFloat()
            } else if (bitmapRatio > maxWidth / maxHeight) {
                //adjust height according to maxWidth
                bitmapRatio = maxWidth / actualWidth
                actualHeight = (actualHeight * bitmapRatio).toInt().toFloat()
                actualWidth = maxWidth.toInt().toFloat()
            } else {
                actualHeight = maxHeight.toInt().toFloat()
                actualWidth = maxWidth.toInt().toFloat()
            }
        }

        // The full decode is coarsened first, giving 2000x1500 in the example above; the canvas
        // scaling below does the exact fit.
        options.inSampleSize = calculateInSampleSize(options, actualWidth.toInt(), actualHeight.toInt())
        options.inJustDecodeBounds = false
        options.inDither = false
        options.inTempStorage = ByteArray(16 * 1024)


        var realImage: Bitmap? = null
        var newBitmap: Bitmap? = null
        // An OutOfMemoryError is caught and leaves the bitmaps null; a null newBitmap skips both
        // drawing and rewriting the file.
        try {
            realImage = BitmapFactory.decodeFile(filePath, options)
            newBitmap = Bitmap.createBitmap(actualWidth.toInt(), actualHeight.toInt(), Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        // After the full decode, outWidth and outHeight hold the decoded size, so in the example
        // both ratios are 1440/2000 = 1080/1500 = 0.72.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        // Scaling about the canvas centre, combined with drawing the source centred there, maps it
        // onto the canvas exactly. In the example it is drawn at x = 720-1000 = -280, which scales
        // to 720+(-1000)*0.72 = 0.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)
        newBitmap?.let {
            val canvas = Canvas(it)
            canvas.setMatrix(scaleMatrix)
            canvas.drawBitmap(realImage!!,
                    middleX - realImage.width / 2,
                    middleY - realImage.height / 2,
                    Paint(Paint.FILTER_BITMAP_FLAG))
        }
        try {
            val matrix = Matrix()

            val ei = ExifInterface(filePath)
            // A non-null exif argument overrides the file's own tag; without either, 0 means no
            // rotation.
            val orientation = exif ?: ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

            // Only the three rotation values turn the image; flips and any other value leave the
            // identity matrix.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }

            newBitmap?.let {
                // The rotating createBitmap returns a bitmap of the rotated bounds, so 90 and 270
                // swap width and height.
                val rotatedBitmap = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
                val out = FileOutputStream(filePath)
                // Overwrites the original file in place at JPEG quality 90.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

    }

    fun File.createImageFile(): File {
        // The name pattern must stay the same as the one deleteOldPhotos parses, or old photos
        // stop being recognised.
        val dateTime = formatDate(Date(), "yyyyMMdd_HHmmssSSS")
        return File(this, "$dateTime.jpg")
    }

    fun View.requestCameraPhoto() {
        // Denial and errors from the permission request are both dropped; the camera launches only
        // when permission is granted.
        RxPermissions(activityOf(this)).request(Manifest.permission.CAMERA)
                .subscribe({ onCameraPermission(this, it) }, ::ignoreError)
    }

    private fun ignoreError(throwable: Throwable) {
    }

    private fun onCameraPermission(view: View, granted: Boolean) {
        if (granted) launchCamera(view)
    }

    private fun launchCamera(view: View) {
        val file = view.context.filesDir.createImageFile()
        // The authority is the package name plus ".provider" and must match the FileProvider
        // declared for the app.
        val newPhotoUri: Uri = FileProvider.getUriForFile(activityOf(view), activityOf(view).packageName + ".provider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // Stores the plain file Uri, not the content Uri given to the camera, before starting, so
        // the result handler can read it later.
        resultSubject.onNext(UriWrapper(Uri.fromFile(file)))
        activityOf(view).startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    fun View.pickFromGallery() {
        val file = context.filesDir.createImageFile()
        val photoUri: Uri = FileProvider.getUriForFile(activityOf(this), activityOf(this).packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(photoUri, "image/*")
        // Asks the picker to offer only content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

        activityOf(this).startActivityForResult(intent, REQUEST_CODE_PICK)
    }

    fun File.deleteOldPhotos() {
        try {
            // listFiles returns null when the receiver is not a readable directory, and nothing is
            // deleted then.
            val files = listFiles()
            if (files != null) {
                files.filter { it.name.endsWith(".jpg") }
                        .forEach { image ->
                            val format = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
                            // Names that don't parse throw, and the catch below then ends the pass
                            // for every later file.
                            val date: Date = format.parse(image.name.replace(".jpg", ""))
                            // The cutoff is now minus one day: a photo named 25 hours ago is
                            // deleted, one named 23 hours ago is kept.
                            with(Calendar.getInstance()) {
                                add(Calendar.DAY_OF_MONTH, -1)
                                if (date.time <= time.time) image.delete()
                            }
                        }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            // Recorded as non-fatal only when the throwable has a message.
            t.message?.let { recordNonFatal(it) }
        }
    }

    /**
     * Anything but exactly 90, 180 or 270, including 0 and 360, gives UNDEFINED, which
     * resizeAndRotate treats as no rotation.
     */
    fun degreesToExif(degrees: Int): Int {
        return if (degrees == 90) {
            ExifInterface.ORIENTATION_ROTATE_90
        } else if (degrees == 180) {
            ExifInterface.ORIENTATION_ROTATE_180
        } else if (degrees == 270) {
            ExifInterface.ORIENTATION_ROTATE_270
        } else {
            ExifInterface.ORIENTATION_UNDEFINED
        }
    }
}
