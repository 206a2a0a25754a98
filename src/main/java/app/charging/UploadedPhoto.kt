/*
 * Records an uploaded photo by numeric id, URL and file name.
 */
package app.charging

data class UploadedPhoto(
    val id: Int,
    val url: String,
    val fileName: String
)
