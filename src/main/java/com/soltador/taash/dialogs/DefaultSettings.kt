/*
 * Fills in default values for settings that still hold their unset value, leaving every other key
 * untouched, so calling it again changes nothing already set. A string counts as unset when it
 * equals a single space, and an int counts as unset when it reads 0. This means an int stored as 0
 * on purpose is also replaced. The sound default uses a separate marker flag instead, and the
 * lose-message defaults are stored as one '@'-separated string per language.
 */
package com.soltador.taash.dialogs

import android.app.Activity
import android.text.TextUtils
import com.soltador.taash.R
import com.soltador.taash.util.Preferences

object DefaultSettings {
    fun applyDefaults(activity: Activity) {
        // The default colour is a hex string that Color.parseColor can read, as
        // LanguageSelectDialog does with this key.
        if (TextUtils.equals(Preferences(activity).getString("color"), " ")) {
            Preferences(activity).putString("color", "#204560")
        }
        // Example: if "cards_number" reads 0 it becomes 6, while a stored 4 is left as it is.
        if (Preferences(activity).getInt("cards_number") == 0) {
            Preferences(activity).putInt("cards_number", 6)
        }
        if (Preferences(activity).getInt("continuousWins") == 0) {
            Preferences(activity).putInt("continuousWins", 1)
        }
        if (Preferences(activity).getInt("daily_video_chances") == 0) {
            Preferences(activity).putInt("daily_video_chances", 5)
        }
        if (TextUtils.equals(Preferences(activity).getString("cardSuitsType"), " ")) {
            Preferences(activity).putString("cardSuitsType", "Spades")
        }
        // "defaultSoundOn" records that the sound default was applied once. After that, a user who
        // sets "soundOn" to false keeps that choice, because this branch no longer runs.
        if (!Preferences(activity).getBoolean("defaultSoundOn")) {
            Preferences(activity).putBoolean("soundOn", true)
            Preferences(activity).putBoolean("defaultSoundOn", true)
        }
        if (Preferences(activity).getInt("ranks_limit") == 0) {
            Preferences(activity).putInt("ranks_limit", 50)
        }
        if (Preferences(activity).getInt("winning_points") == 0) {
            Preferences(activity).putInt("winning_points", 10)
        }
        if (Preferences(activity).getInt("scratch_max_point") == 0) {
            Preferences(activity).putInt("scratch_max_point", 30)
        }
        if (Preferences(activity).getInt("ad_after_games") == 0) {
            Preferences(activity).putInt("ad_after_games", 8)
        }
        if (TextUtils.equals(Preferences(activity).getString("language"), " ")) {
            Preferences(activity).putString("language", "en")
        }
        // Six English messages joined by '@', so readers have to split on '@' to get single
        // messages.
        if (TextUtils.equals(Preferences(activity).getString("lose_msgs_en"), " ")) {
            Preferences(activity).putString("lose_msgs_en",
                    "Better luck next time!@" +
                            "Oops! You didn't get the right one.@" +
                            "Don't hold back, keep trying.@" +
                            "Not this time, maybe in the next try.@" +
                            "Oh! Looks like the wrong card.@" +
                            "Keep trying, you never know."
            )
        }
        // Same '@'-separated layout as the English list, with six Hindi messages.
        if (TextUtils.equals(Preferences(activity).getString("lose_msgs_hi"), " ")) {
            Preferences(activity).putString("lose_msgs_hi",
                    "कोई बात नहीं, अगली बार किस्मत आपका साथ देगी!@" +
                            "उफ\u093c! आपको सही पत्ता नहीं मिला।@" +
                            "हार न मानिए, कोशिश करते रहें।@" +
                            "इस बार नहीं, शायद अगले प्रयास में।@" +
                            "ओह! यह तो गलत पत्ता है।@" +
                            "कोशिश करते रहें, क्या पता।"
            )
        }
        if (TextUtils.equals(Preferences(activity).getString("texture_background"), " ")) {
            // The fallback texture comes from a string resource, so it follows the app's resources
            // rather than a literal here.
            Preferences(activity).putString("texture_background", activity.getString(R.string.bad_image))
        }
    }
}
