// Stand-in for the Scratchoff library: the layout that the finger scratches away.
package com.jackpocket.scratchoff.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Draws normally until the first scratch; from then on it draws a picture of itself taken at that
 * moment, in which the scratched paths are cleared, so the view behind it shows through.
 * A ScratchoffController attached to it does the touch handling.
 */
class ScratchableLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var overlay: Bitmap? = null
    private var overlayCanvas: Canvas? = null
    private val eraser = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        setWillNotDraw(false)
    }

    /** Clears a stroke of [radius] from (x0, y0) to (x1, y1). */
    internal fun erase(x0: Float, y0: Float, x1: Float, y1: Float, radius: Float) {
        val canvas = overlayCanvas ?: snapshot() ?: return
        if (x0 == x1 && y0 == y1) {
            eraser.style = Paint.Style.FILL
            canvas.drawCircle(x0, y0, radius, eraser)
        } else {
            eraser.style = Paint.Style.STROKE
            eraser.strokeWidth = 2 * radius
            canvas.drawLine(x0, y0, x1, y1, eraser)
        }
        invalidate()
    }

    /** Clears all of it. */
    internal fun eraseAll() {
        if (overlay == null) snapshot()
        overlay?.eraseColor(Color.TRANSPARENT)
        invalidate()
    }

    /** Back to its unscratched look. */
    internal fun restore() {
        overlay = null
        overlayCanvas = null
        invalidate()
    }

    private fun snapshot(): Canvas? {
        if (width == 0 || height == 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        super.draw(canvas)
        overlay = bitmap
        overlayCanvas = canvas
        return canvas
    }

    override fun draw(canvas: Canvas) {
        val picture = overlay
        if (picture == null) super.draw(canvas) else canvas.drawBitmap(picture, 0f, 0f, null)
    }
}
