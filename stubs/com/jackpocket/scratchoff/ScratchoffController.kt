// Stand-in for the Scratchoff library: turns touches on a ScratchableLinearLayout into cleared
// paths and runs the completion callback once enough of it is cleared.
package com.jackpocket.scratchoff

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.jackpocket.scratchoff.views.ScratchableLinearLayout
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Turns touches on the attached layout into erased strokes of a fixed 24 dp radius, and marks each
 * cell of a 20 by 20 grid whose centre lies within that radius of a stroke; once 200 cells (half)
 * are marked, it erases the whole layout and runs the callback, ignoring touches until attach,
 * which sets the listener and resets grid, flag and look.
 */
class ScratchoffController(context: Context) : View.OnTouchListener {
    private val radius = 24 * context.resources.displayMetrics.density
    private var callback: Runnable? = null
    private var layout: ScratchableLinearLayout? = null
    // Coarse grid over the layout: a cell counts as cleared once its centre has been scratched.
    private val cleared = BooleanArray(GRID * GRID)
    private var clearedCount = 0
    private var completed = false
    private var lastX = 0f
    private var lastY = 0f

    /** [callback] runs once, when the cleared share reaches the threshold. */
    fun setCompletionCallback(callback: Runnable): ScratchoffController {
        this.callback = callback
        return this
    }

    /** Lets the finger scratch [scratchable] away to show [behind], the view under it. */
    @SuppressLint("ClickableViewAccessibility")
    fun attach(scratchable: ScratchableLinearLayout, behind: View): ScratchoffController {
        layout?.setOnTouchListener(null)
        layout = scratchable
        cleared.fill(false)
        clearedCount = 0
        completed = false
        behind.visibility = View.VISIBLE
        scratchable.restore()
        scratchable.setOnTouchListener(this)
        return this
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (completed) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                v.parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                scratch(lastX, lastY)
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.historySize) scratch(event.getHistoricalX(i), event.getHistoricalY(i))
                scratch(event.x, event.y)
            }
        }
        return true
    }

    private fun scratch(x: Float, y: Float) {
        val target = layout ?: return
        if (completed || target.width == 0 || target.height == 0) return
        target.erase(lastX, lastY, x, y, radius)
        markCells(target, lastX, lastY, x, y)
        lastX = x
        lastY = y
        if (clearedCount >= THRESHOLD * GRID * GRID) {
            completed = true
            target.eraseAll()
            callback?.run()
        }
    }

    private fun markCells(target: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val cw = target.width.toFloat() / GRID
        val ch = target.height.toFloat() / GRID
        val cols = cellRange(minOf(x0, x1) - radius, maxOf(x0, x1) + radius, cw)
        val rows = cellRange(minOf(y0, y1) - radius, maxOf(y0, y1) + radius, ch)
        for (row in rows) for (col in cols) {
            val i = row * GRID + col
            if (!cleared[i] && distanceToSegment((col + 0.5f) * cw, (row + 0.5f) * ch, x0, y0, x1, y1) <= radius) {
                cleared[i] = true
                clearedCount++
            }
        }
    }

    private fun cellRange(from: Float, to: Float, size: Float) =
        floor(from / size).toInt().coerceIn(0, GRID - 1)..floor(to / size).toInt().coerceIn(0, GRID - 1)

    private fun distanceToSegment(px: Float, py: Float, x0: Float, y0: Float, x1: Float, y1: Float): Float {
        val dx = x1 - x0
        val dy = y1 - y0
        val lengthSquared = dx * dx + dy * dy
        val t = if (lengthSquared == 0f) 0f else (((px - x0) * dx + (py - y0) * dy) / lengthSquared).coerceIn(0f, 1f)
        return hypot(px - (x0 + t * dx), py - (y0 + t * dy))
    }

    private companion object {
        const val GRID = 20
        const val THRESHOLD = 0.5f
    }
}
