// Stand-in for the AutoScrollViewPager library: a ViewPager that pages on by itself.
package com.github.demono

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** After [startAutoScroll] it moves to the next page every few seconds, back to the first after the last. */
class AutoScrollViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var autoScroll = false
    private val pageOn = Runnable {
        val count = adapter?.count ?: 0
        if (count > 1) setCurrentItem((currentItem + 1) % count, true)
        schedule()
    }

    fun startAutoScroll() {
        autoScroll = true
        schedule()
    }

    private fun schedule() {
        removeCallbacks(pageOn)
        if (autoScroll) postDelayed(pageOn, INTERVAL_MS)
    }

    // A touch restarts the wait, so the pager doesn't move under the finger.
    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> removeCallbacks(pageOn)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> schedule()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(pageOn)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val INTERVAL_MS = 3000L
    }
}
