/*
 * Tells whether an image comes from the gallery or a photo.
 */
package app.charging

enum class ImageSource {
    GALLERY,
    PHOTO
}
