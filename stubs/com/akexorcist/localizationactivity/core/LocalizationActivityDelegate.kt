// Stand-in for the LocalizationActivity library: stores the chosen language and wraps an
// activity's base context in that locale.
package com.akexorcist.localizationactivity.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Made by each localized activity for itself ([activity] is the screen it serves). */
@Suppress("UNUSED_PARAMETER")
class LocalizationActivityDelegate(activity: Activity) {

    /** Stores [language] (e.g. "en", "hi"); screens created afterwards use it. */
    fun setLanguage(context: Context, language: String) {
        prefs(context).edit().putString(KEY, language.trim()).apply()
    }

    /** Returns [context] configured for the stored language, or [context] itself if none is stored. */
    fun attachBaseContext(context: Context): Context {
        val language = prefs(context).getString(KEY, null)
        if (language.isNullOrEmpty()) return context
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }

    private fun prefs(context: Context) =
        (context.applicationContext ?: context).getSharedPreferences("localization", Context.MODE_PRIVATE)

    private companion object {
        const val KEY = "language"
    }
}
