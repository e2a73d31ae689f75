/*
 * Inflates a layout into a wrap-content PopupWindow with a dialog animation and shows it at a
 * given gravity. The view is built in the constructor, so callers can fill it before or after
 * show. setup must run first because popupWindow is lateinit. show waits 100 ms on a Handler,
 * while dismiss acts at once.
 */
package com.soltador.taash.util

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.PopupWindow
import androidx.appcompat.content.res.AppCompatResources
import com.soltador.taash.R

class PopupHelper(private val activity: Activity, layoutRes: Int) {
    val view: View = activity.layoutInflater.inflate(layoutRes, null)

    fun setup(focusable: Boolean) {
        popupWindow = PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        popupWindow.animationStyle = android.R.style.Animation_Dialog
        popupWindow.isTouchable = true
        popupWindow.isFocusable = focusable
        // Outside touchability follows focusable, so passing false makes the popup neither take
        // focus nor react to touches outside it.
        popupWindow.isOutsideTouchable = focusable
        // From API 21 elevation draws the shadow; older levels get R.drawable.sh as the background
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 20f
        } else {
            popupWindow.setBackgroundDrawable(
                AppCompatResources.getDrawable(
                    activity, R.drawable.sh
                )
            )
        }
    }

    fun show(gravity: Int) {
        if (!popupWindow.isShowing) {
            Handler().postDelayed({
                // Exceptions from the delayed showAtLocation are swallowed, so a failed show is
                // silently dropped.
                try {
                    popupWindow.showAtLocation(view, gravity, 0, 0)
                } catch (ignored: Exception) {
                }
            }, 100)
        }
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    /**
     * Declared last but assigned only in setup; reading it before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var popupWindow: PopupWindow
}
