// Stand-in for the showcase guide library: builds a tutorial popup pointing at a view.
package showcase.guide.view.tour.core

import android.app.Activity
import android.graphics.Typeface
import android.text.Spannable
import android.view.View

class GuideBuilder(private val activity: Activity) {
    private var title = ""
    private var titleSize = 20f
    private var content: CharSequence = ""
    private var contentSize = 18f
    private var target: View? = null
    private var titleTypeface: Typeface? = null
    private var contentTypeface: Typeface? = null
    private var dismissMode = DismissMode.anywhere
    private var listener: GuideListener? = null

    fun setTitle(title: String) = apply { this.title = title }

    /** In sp. */
    fun setTitleTextSize(size: Int) = apply { titleSize = size.toFloat() }

    /** In sp. */
    fun setContentTextSize(size: Int) = apply { contentSize = size.toFloat() }

    fun setContentSpan(span: Spannable) = apply { content = span }

    fun setTargetView(view: View) = apply { target = view }

    fun setTitleTypeface(typeface: Typeface) = apply { titleTypeface = typeface }

    fun setContentTypeface(typeface: Typeface) = apply { contentTypeface = typeface }

    fun setDismissMode(mode: DismissMode) = apply { dismissMode = mode }

    fun setGuideListener(listener: GuideListener) = apply { this.listener = listener }

    fun build(): GuideView = GuideView(
        activity, checkNotNull(target) { "setTargetView first" }, title, titleSize, titleTypeface,
        content, contentSize, contentTypeface, dismissMode, listener,
    )
}
