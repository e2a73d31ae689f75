// Stand-in for the SimpleText library: a spannable text whose chosen words get a colour and a click.
package com.jaychang.st

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * [first] / [last] select the first / last occurrence of a word; [textColor] and [onClick] style
 * the current selection.
 */
class SimpleText private constructor(text: CharSequence) : SpannableStringBuilder(text) {
    private var selection: Range? = null
    private var colorRes = 0

    fun first(word: String): SimpleText = select(toString().indexOf(word), word)

    fun last(word: String): SimpleText = select(toString().lastIndexOf(word), word)

    private fun select(start: Int, word: String): SimpleText {
        selection = if (start < 0 || word.isEmpty()) null else Range(start, start + word.length)
        colorRes = 0
        return this
    }

    /** Colours the selection with the colour resource [colorRes] (applied by [onClick]). */
    fun textColor(colorRes: Int): SimpleText {
        this.colorRes = colorRes
        return this
    }

    /** Makes the selection clickable on [textView]; a tap calls [listener] with the span's text. */
    fun onClick(textView: TextView, listener: OnTextClickListener): SimpleText {
        val range = selection ?: return this
        val color = if (colorRes != 0) ContextCompat.getColor(textView.context, colorRes) else null
        val spanText = subSequence(range.from, range.to).toString()
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = listener.onClicked(spanText, range, null)

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color ?: ds.linkColor
                ds.isUnderlineText = false
            }
        }, range.from, range.to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = android.graphics.Color.TRANSPARENT
        return this
    }

    companion object {
        @JvmStatic
        fun from(text: CharSequence): SimpleText = SimpleText(text)
    }
}
