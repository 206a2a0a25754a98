/*
 * Helpers for Fresco SimpleDraweeView: clearing, showing a drawable resource through a res: URI,
 * showing a link, and loading a URL with progressive rendering and pixel resize hints.
 */
package app.ui2

import android.net.Uri
import androidx.annotation.DrawableRes
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

fun SimpleDraweeView.clearImage() {
    setImageURI("", null)
}

fun SimpleDraweeView.setResourceImage(@DrawableRes resId: Int) {
    setImageURI(Uri.Builder()
        .scheme("res")
        .path(resId.toString())
        .build(), null)
}

fun SimpleDraweeView.setImageLink(link: String) {
    setImageURI(Uri.parse(link), null)
}

/**
 * Height always converts from dp; at density 2.0, widthDp 100 and heightDp 50 resize to 200×100
 * px. Passing the old controller lets Fresco reuse it rather than start fresh.
 */
fun SimpleDraweeView.loadImage(url: String, widthDp: Int?, heightDp: Int) {
    var request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
    request.setProgressiveRenderingEnabled(true)

    // Without an explicit width the fallback is already in pixels
    val width = widthDp?.let { context.dpToPx(it) } ?: displayWidth()
    val resizeOptions = ResizeOptions(width, context.dpToPx(heightDp))
    request = request.setResizeOptions(resizeOptions)

    val controller = Fresco.newDraweeControllerBuilder()
        .setOldController(getController())
        .setImageRequest(request.build())
        .build()

    setController(controller)
}
