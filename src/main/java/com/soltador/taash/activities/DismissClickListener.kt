/*
 * Click listener that calls dismiss on the PopupHelper it was given, whichever view was clicked.
 */
package com.soltador.taash.activities

import android.view.View
import com.soltador.taash.util.PopupHelper

class DismissClickListener(private val popupHelper: PopupHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        popupHelper.dismiss()
    }
}
