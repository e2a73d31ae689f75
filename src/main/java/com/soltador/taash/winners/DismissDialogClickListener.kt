/*
 * Closes the given popup whenever the view it is attached to is clicked.
 */
package com.soltador.taash.winners

import android.view.View

import com.soltador.taash.util.PopupHelper

internal class DismissDialogClickListener(private val popupHelper: PopupHelper) : View.OnClickListener {


    override fun onClick(v: View) {
        popupHelper.dismiss()
    }

}
