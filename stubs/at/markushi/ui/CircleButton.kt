// Stand-in for the CircleButton view library: a round button tinted by setColor.
package at.markushi.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An image button drawn on a filled circle; the circle darkens while pressed. */
class CircleButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pressedPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        isFocusable = true
        scaleType = ScaleType.CENTER_INSIDE
        setColor(Color.DKGRAY)
    }

    /** Fills the circle with [color]. */
    fun setColor(color: Int) {
        circlePaint.color = color
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        pressedPaint.color = Color.HSVToColor(Color.alpha(color), hsv)
        invalidate()
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, if (isPressed) pressedPaint else circlePaint)
        super.onDraw(canvas)
    }
}
