// Stand-in for the InfiniteCycleViewPager library: a horizontal ViewPager whose page changes
// follow a chosen interpolator.
package com.gigamole.infinitecycleviewpager

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * Pages stop at the ends here; the library's pager cycles round.
 */
class HorizontalInfiniteCycleViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /** Page changes animate with [interpolator]. */
    fun setInterpolator(interpolator: Interpolator) {
        // ViewPager keeps its scroller private; swap it for one with the interpolator.
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, Scroller(context, interpolator))
        } catch (e: ReflectiveOperationException) {
            // The default interpolator stays.
        }
    }

    /** Shows the adapter's current data. */
    fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }
}
