// Stand-in for the cycling text view behind tv_msgs in game_menu: shows the given texts one after
// another, round and round.
package com.cyclingtext

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class CyclingTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var texts: Array<String> = emptyArray()
    private var index = 0
    private val next = Runnable { show(index + 1) }

    /** Shows [texts] from the first, each for a few seconds, fading from one to the next. */
    fun setTexts(texts: Array<String>) {
        this.texts = texts.copyOf()
        show(0)
    }

    private fun show(i: Int) {
        removeCallbacks(next)
        if (texts.isEmpty()) {
            text = ""
            return
        }
        index = i % texts.size
        text = texts[index]
        if (texts.size > 1) {
            alpha = 0f
            animate().alpha(1f).setDuration(FADE_MS).start()
            postDelayed(next, SHOW_MS)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(next)
        if (texts.size > 1) postDelayed(next, SHOW_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val SHOW_MS = 4000L
        const val FADE_MS = 400L
    }
}
