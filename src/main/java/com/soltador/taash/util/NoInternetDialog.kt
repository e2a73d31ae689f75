/*
 * Shows a centred popup with a no-internet animation, tinted with the saved colour, and a retry
 * button whose listener closes the popup only when the network check reports a connection.
 */
package com.soltador.taash.util

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView
import com.soltador.taash.R

object NoInternetDialog {
    fun showNoInternetDialog(act: Activity) {
        val popupHelper = PopupHelper(act, R.layout.lottie_preview)
        popupHelper.setup(true)
        popupHelper.show(Gravity.CENTER)
        val view = popupHelper.view
        // The no-internet animation is set on the preview view before it is played.
        view.findViewById<LottieAnimationView>(R.id.lottie_preview)
            .setAnimation(R.raw.no_internet)
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).playAnimation()
        // The text and its container both take the saved colour, read from preferences again for
        // each call.
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).setTextColor(
            Color.parseColor(
                Preferences(act).getString("color")))
        view.findViewById<LinearLayout>(R.id.ll_lottie_preview)
            .setBackgroundColor(Color.parseColor(
                Preferences(act).getString("color")))
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).text = act.getString(R.string.no_internet)
        view.findViewById<AppCompatTextView>(R.id.tv_yes).text = act.getString(R.string.retry)
        view.findViewById<AppCompatTextView>(R.id.tv_yes)
            .setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(act))
        // The listener holds the popup so it can dismiss it; tapping retry while offline leaves
        // the popup open.
        view.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener(RetryClickListener(act, popupHelper))
    }
}
