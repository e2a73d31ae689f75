/*
 * Dismisses the given popup on click only when the network check reports a connection; otherwise
 * the click does nothing.
 */
package com.soltador.taash.util

import android.app.Activity
import android.view.View

class RetryClickListener(private val activity: Activity, private val popupHelper: PopupHelper) : View.OnClickListener{
    override fun onClick(view: View) {
        if (NetworkChecker.isNetworkAvailable(activity)) {
            popupHelper.dismiss()
        }
    }

}
