/*
 * Shows a centred popup for choosing the app language, tinted with the stored "color" value. The
 * popup lists English and Hindi with their codes "en" and "hi". Selection is handed to
 * LanguageAdapter together with the popup helper. The close icon plays a sound and dismisses the
 * popup.
 */
package com.soltador.taash.dialogs

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltador.taash.R
import com.soltador.taash.adapters.LanguageAdapter
import com.soltador.taash.model.LanguagePojo
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import java.util.ArrayList

object LanguageSelectDialog {
    fun showLanguageSelect(activity: Activity) {
        val popupHelper = PopupHelper(activity, R.layout.language_select)
        popupHelper.setup(true)
        popupHelper.show(Gravity.CENTER)
        val view = popupHelper.view
        // Color.parseColor throws on text that isn't a colour, so "color" must already hold a
        // value such as the "#204560" default.
        view.findViewById<LinearLayout>(R.id.ll_language_select).setBackgroundColor(Color.parseColor(Preferences(activity).getString("color")))
        view.findViewById<AppCompatImageView>(R.id.iv_close_select_language).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(activity))
        view.findViewById<AppCompatImageView>(R.id.iv_close_select_language).setOnClickListener(CloseClickListener(activity, popupHelper))
        // The list order here is the order the rows appear. Each entry pairs a display name with
        // the code stored for it.
        val list: ArrayList<LanguagePojo> = ArrayList<LanguagePojo>()
        list.add(LanguagePojo("English", "en"))
        list.add(LanguagePojo("हिंदी", "hi"))

        val linearLayoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.rv_select_language).layoutManager = linearLayoutManager
        // The adapter receives the popup helper so a row tap can work with the same popup that the
        // close button dismisses.
        val languageAdapter = LanguageAdapter(list, activity, popupHelper)
        view.findViewById<RecyclerView>(R.id.rv_select_language).adapter = languageAdapter
        languageAdapter.notifyDataSetChanged()
    }

    /**
     * Holds the activity and popup so a close tap first plays sound 0 through SoundManager, then
     * dismisses that popup.
     */
    private class CloseClickListener(private val activity: Activity, private val popupHelper: PopupHelper) : View.OnClickListener {
        override fun onClick(v: View) {
            SoundManager.playSound(activity, 0)
            popupHelper.dismiss()
        }
    }
}
