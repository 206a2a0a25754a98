// Stand-in for the maps utility library's IconGenerator: draws a content view (on an optional
// background) into a bitmap to be used as a marker icon.
package com.google.maps.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Draws the content view, or a blank 1 by 1 pixel view if none is set, into a bitmap over an
 * optional background, which is none by default, unlike the library, whose IconGenerator starts
 * with a white bubble background.
 */
class IconGenerator(private val context: Context) {
    private var contentView: View? = null
    private var background: Drawable? = null

    fun setContentView(view: View?) {
        contentView = view
    }

    fun setBackground(background: Drawable?) {
        this.background = background
    }

    fun makeIcon(): Bitmap {
        val view = contentView ?: View(context)
        if (view.layoutParams == null) {
            view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        val width = maxOf(1, view.measuredWidth)
        val height = maxOf(1, view.measuredHeight)
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        background?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }
        view.draw(canvas)
        return bitmap
    }
}
