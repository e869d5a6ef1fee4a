/*
 * Clips the drawn image to a rounded rectangle built from four corner radii. Each setter changes
 * radii and invalidates the view, and onDraw rebuilds the clip path from radii on every draw.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view with rounded corners (radii in px).
 */
class PrettyImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    // left-top, right-top, right-bottom, left-bottom
    private val radii = IntArray(4)
    private val path = Path()

    fun setRadius(radius: Int) {
        radii.fill(radius)
        invalidate()
    }

    fun setLeftTopRadius(radius: Int) {
        radii[0] = radius
        invalidate()
    }

    fun setRightTopRadius(radius: Int) {
        radii[1] = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // With all four radii at zero, the image is drawn without any clip.
        if (radii.all { it == 0 }) return super.onDraw(canvas)
        path.reset()
        // Path expects an x,y radius pair for each corner, so each radius is used twice. For
        // example, radii {8,8,0,0} becomes {8,8,8,8,0,0,0,0}.
        val corners = FloatArray(8) { radii[it / 2].toFloat() }
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), corners, Path.Direction.CW)
        // The saved state undoes the clip after drawing, so later drawing on the canvas is not
        // clipped.
        val save = canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }
}
