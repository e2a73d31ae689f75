/*
 * Wraps a title-less Dialog that shows the loading layout, with its background tinted by the color
 * string stored in Preferences under "color". setup must run before show or dismiss, because the
 * dialog is lateinit. Both show and dismiss act after a 100 ms delay posted to a Handler.
 */
package com.soltador.taash.util

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import com.soltador.taash.R

class LoadingDialog(private val activity: Activity) {
    private val view: View = activity.layoutInflater.inflate(R.layout.loading, null)
    private lateinit var dialog: Dialog

    fun setup(cancelable: Boolean) {
        dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(cancelable)
        dialog.setContentView(R.layout.loading)
        // Color.parseColor throws if the stored string is not a valid color, so setup fails in
        // that case.
        dialog.findViewById<LinearLayout>(R.id.ll_loading)
            .setBackgroundColor(Color.parseColor(Preferences(activity).getString("color")))
    }


    fun show() {
        if (!dialog.isShowing) {
            // Handler() binds to the calling thread's Looper, so show and dismiss must be called
            // from a thread that has one.
            Handler().postDelayed({
                // An exception from the delayed show is swallowed, so a failed show leaves no
                // dialog and reports nothing.
                try {
                    dialog.show()
                } catch (ignored: Exception) {
                }
            }, 100)
        }
    }

    fun dismiss() {
        Handler().postDelayed({ dialog.dismiss() }, 100)
    }


}
