/*
 * Lists the available languages in a popup and switches the app to the one tapped. A row shows a
 * check view when its locale equals the value saved under "language". Tapping a different language
 * saves its locale, passes it to LocalizationActivityDelegate and restarts through AppRestarter;
 * the sound and dialog dismissal follow in that order, and tapping the current language does
 * nothing.
 */
package com.soltador.taash.adapters

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.soltador.taash.R
import com.soltador.taash.model.LanguagePojo
import com.soltador.taash.util.AppRestarter
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs

/**
 * Adapter for language selection dialog.
 */
class LanguageAdapter(
    private val languages: ArrayList<LanguagePojo>,
    private val context: Context, 
    val dialog: PopupHelper
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * The delegate is built together with the adapter, so the context passed in must be an
     * Activity or the cast throws ClassCastException at construction.
     */
    private val localeManager: LocalizationActivityDelegate = LocalizationActivityDelegate(context as Activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.model_language, parent, false)
        val layCardBack = view.findViewById<LinearLayout>(R.id.ll_language)
        // The row background is applied once per created view, using the resource id that
        // ThemeAttrs resolves from the adapter's context.
        layCardBack.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        return LanguageViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates LanguageViewHolder.
        val typedHolder = holder as LanguageViewHolder
        typedHolder.bind(languages[position])
    }

    override fun getItemCount(): Int = languages.size

    /**
     * ViewHolder for language selection item.
     */
    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Binds language data.
         */
        fun bind(language: LanguagePojo) {
            val tvLanguageName = itemView.findViewById<AppCompatTextView>(R.id.tv_language_name)
            tvLanguageName.text = language.name
            
            if (TextUtils.equals(
                    Preferences(context).getString("language"),
                    language.locale
                )
            ) {
                val ivLanguageSelect = itemView.findViewById<AppCompatImageView>(R.id.iv_language_select)
                ivLanguageSelect.visibility = View.VISIBLE
            } else {
                val ivLanguageSelect = itemView.findViewById<AppCompatImageView>(R.id.iv_language_select)
                // Visibility is reset on every bind because holders are recycled; INVISIBLE rather
                // than GONE keeps the row layout the same whether or not it is checked.
                ivLanguageSelect.visibility = View.INVISIBLE
            }

            itemView.setOnClickListener {
                // Only a locale different from the saved one acts; tapping the active language
                // leaves the dialog open and triggers no restart.
                if (!TextUtils.equals(
                        Preferences(context).getString("language"),
                        languages[adapterPosition].locale
                    )
                ) {
                    selectLanguage(adapterPosition)
                    SoundManager.playSound(context, 0)
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Applies selected language and restarts the app.
     */
    private fun selectLanguage(position: Int) {
        Preferences(context).putString("language", languages[position].locale)
        // The value is read back from the key just written, so the delegate receives exactly what
        // was stored.
        localeManager.setLanguage(context, Preferences(context).getString("language"))
        // The click handler plays the sound and dismisses the dialog only after this call returns.
        AppRestarter.restartApp(context as Activity)
    }
}
