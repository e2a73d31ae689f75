// Stand-in for the showcase guide library: told when a guide popup is dismissed.
package showcase.guide.view.tour.core

import android.view.View

fun interface GuideListener {
    /** [view] is the guide's target view. */
    fun onDismiss(view: View)
}
