/*
 * Counts app launches in Preferences and, once the count reaches 2, shows a rate prompt built on
 * PopupHelper with the model_ask_permission layout. Each of the three buttons dismisses the popup
 * and resets the count to zero. Two of the buttons also set isRated, which stops further counting.
 * The store page is opened through a market URI.
 */
package com.soltador.taash.util

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.soltador.taash.R

object RateDialog {

    fun checkAndShowRate(act: Activity) {
        // Launches are counted only until the user has rated the app
        if (!Preferences(act).getBoolean("isRated")) {
            Preferences(act).putInt("launchNumber", Preferences(act).getInt("launchNumber") + 1)
        }
        // With a count starting at 0, it reaches 1 on the first launch and 2 on the second, so the
        // prompt first shows then. After Later it returns two launches on. Once isRated is true
        // the count stays 0, so the prompt never shows again.
        if (Preferences(act).getInt("launchNumber") >= 2) {
            showRateDialog(act)
        }
    }

    private fun showRateDialog(activity: Activity) {
        val popup = PopupHelper(activity, R.layout.model_ask_permission)
        popup.setup(false)
        // show is delayed 100 ms, so the view set-up below is done before the popup appears.
        popup.show(Gravity.CENTER)
        val view = popup.view
        view.findViewById<AppCompatTextView>(R.id.title_text).text =
            activity.getString(R.string.rate_us)
        view.findViewById<AppCompatTextView>(R.id.title_text).setTextColor(Color.BLACK)
        view.findViewById<AppCompatTextView>(R.id.sub_title_text).visibility = View.VISIBLE
        view.findViewById<AppCompatTextView>(R.id.sub_title_text).text =
            activity.getString(R.string.rate_us_msg)
        // The buttons and the title use the color string stored under "color", and an unparsable
        // value throws here.
        view.findViewById<Button>(R.id.yes)
            .setTextColor(Color.parseColor(Preferences(activity).getString("color")))
        view.findViewById<AppCompatTextView>(R.id.title_text)
            .setTextColor(Color.parseColor(Preferences(activity).getString("color")))
        view.findViewById<Button>(R.id.no)
            .setTextColor(Color.parseColor(Preferences(activity).getString("color")))
        view.findViewById<Button>(R.id.never)
            .setTextColor(Color.parseColor(Preferences(activity).getString("color")))
        view.findViewById<LottieAnimationView>(R.id.lottie_in_ask_permission).playAnimation()
        view.findViewById<LottieAnimationView>(R.id.lottie_in_ask_permission).visibility =
            View.VISIBLE
        val never = view.findViewById<Button>(R.id.never)
        never.isAllCaps = false
        val yes = view.findViewById<Button>(R.id.yes)
        yes.isAllCaps = false
        val no = view.findViewById<Button>(R.id.no)
        no.isAllCaps = false
        // Labels do not match ids: never shows rate_it_now, yes shows never, and no shows later.
        // Each listener below follows the label, not the id.
        never.text = activity.getString(R.string.rate_it_now)
        never.visibility = View.VISIBLE
        yes.text = activity.getString(R.string.never)
        no.text = activity.getString(R.string.later)
        yes.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(activity))
        no.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(activity))
        never.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(activity))
        // Later only resets the count, so counting restarts and the prompt returns once the count
        // reaches 2 again.
        no.setOnClickListener {
            popup.dismiss()
            Preferences(activity).putInt("launchNumber", 0)
        }
        // Never resets the count and marks the app as rated, which stops both counting and the
        // prompt.
        yes.setOnClickListener {
            popup.dismiss()
            Preferences(activity).putInt("launchNumber", 0)
            Preferences(activity).putBoolean("isRated", true)
        }
        never.setOnClickListener {
            popup.dismiss()
            // The prefs are written before startActivity, so if no app handles the market URI the
            // exception is swallowed and the user stays marked as rated.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=${activity.packageName}")
                Preferences(activity).putInt("launchNumber", 0)
                Preferences(activity).putBoolean("isRated", true)
                activity.startActivity(intent)
            } catch (_: Exception) {
            }
        }
    }
}
