/*
 * Copies a PDF stream into the public Downloads folder under the given name and starts a viewer
 * for it. On Android Q and later it goes through MediaStore: it inserts a pending entry, writes
 * the stream into it and then clears the pending flag. On older versions it writes the file
 * directly and exposes it through a FileProvider URI. Any exception is passed to onError, and so
 * is a null for a failed MediaStore insert.
 */
package app.news

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream

fun Context.saveAndOpenPdf(inputStream: InputStream, name: String, onError: (Exception?) -> Unit) {
    try {
        val view = Intent(Intent.ACTION_VIEW).apply {
            // The viewer app needs read permission on the content URI it is handed.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                // IS_PENDING set to 1 hides the entry from other apps until writing finishes.
                put(MediaStore.Downloads.IS_PENDING, 1)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            val collection = MediaStore.Downloads.getContentUri("external")

            contentResolver.insert(collection, values)?.let { uri ->
                contentResolver.openOutputStream(uri, "w")?.use { out ->
                    inputStream.copyTo(out)
                }

                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)

                view.setDataAndType(uri, "application/pdf")
            }.also {
                // A null insert result means no entry was created, so onError gets null and the
                // viewer is never started.
                if (it == null) {
                    onError(null)
                    return
                }
            }
        } else {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString(), name
            ).also { file ->
                file.outputStream().use { stream ->
                    inputStream.copyTo(stream)
                }
            }.let {
                view.setDataAndType(
                    FileProvider.getUriForFile(this, "$packageName.provider", it),
                    "application/pdf"
                )
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            view.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }

        startActivity(view)
    } catch (e: Exception) {
        onError(e)
    }
}
