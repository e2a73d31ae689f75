/*
 * Copies fields from two Firestore documents, a contest configuration and a user record, into
 * Preferences, one key per field. Both methods read every field with a non-null assertion, so the
 * caller must pass a snapshot that holds each listed field with the expected type. Numeric fields
 * arrive as Long and are narrowed with toInt() before storing. After the contest fields are
 * stored, two of the saved image URLs are read back and prefetched with Picasso.
 */
package com.soltador.taash.dialogs

import android.app.Activity
import com.google.firebase.firestore.DocumentSnapshot
import com.soltador.taash.util.Preferences
import com.squareup.picasso.Picasso
import java.util.Date

/**
 * Saves contest and user Firestore config to Preferences.
 */
object ContestSettingsSync {

    /**
     * Keys match the document's field names one to one. A missing or mistyped field throws a
     * NullPointerException partway through, and the keys written before it stay written.
     */
    fun saveContestConfig(activity: Activity, result: DocumentSnapshot) {
        Preferences(activity).putInt("cards_number", result.getLong("cards_number")!!.toInt())
        Preferences(activity).putBoolean("is_contest_live", result.getBoolean("is_contest_live")!!)
        Preferences(activity).putString("profile_background_pic", result.getString("profile_background_pic")!!)
        Preferences(activity).putInt("daily_chances", result.getLong("daily_chances")!!.toInt())
        Preferences(activity).putInt("daily_video_chances", result.getLong("daily_video_chances")!!.toInt())

        // The end time alone is stored as epoch milliseconds, so readers can compare it with the
        // current time as a number.
        val date: Date = result.getTimestamp("contest_end_time")!!.toDate()
        Preferences(activity).putLong("contest_end_time", date.time)

        // These two timestamps are stored as the Timestamp's toString() text rather than as
        // milliseconds, so they cannot be read back with getLong.
        Preferences(activity).putString("date_and_time", result.getTimestamp("date_and_time")!!.toString()) // Timestamp as string
        Preferences(activity).putString("contest_start_time", result.getTimestamp("contest_start_time")!!.toString()) // Timestamp as string

        Preferences(activity).putString("rules_in_hindi", result.getString("rules_in_hindi")!!)
        Preferences(activity).putString("rules_in_english", result.getString("rules_in_english")!!)
        Preferences(activity).putBoolean("can_see_winners", result.getBoolean("can_see_winners")!!)
        Preferences(activity).putString("last_winners_date", result.getString("last_winners_date")!!)
        Preferences(activity).putBoolean("can_see_prizes", result.getBoolean("can_see_prizes")!!)
        Preferences(activity).putBoolean("can_see_ranks", result.getBoolean("can_see_ranks")!!)
        Preferences(activity).putBoolean("is_server_ok", result.getBoolean("is_server_ok")!!)
        Preferences(activity).putInt("ranks_limit", result.getLong("ranks_limit")!!.toInt())
        Preferences(activity).putInt("reward_video_chances", result.getLong("reward_video_chances")!!.toInt())
        Preferences(activity).putInt("winning_points", result.getLong("winning_points")!!.toInt())
        Preferences(activity).putBoolean("is_winners_announcing", result.getBoolean("is_winners_announcing")!!)
        Preferences(activity).putInt("animations_on_cards", result.getLong("animations_on_cards")!!.toInt())
        Preferences(activity).putString("msgs_hi", result.getString("msgs_hi")!!)
        Preferences(activity).putString("msgs_en", result.getString("msgs_en")!!)
        Preferences(activity).putString("image_msg", result.getString("image_msg")!!)
        Preferences(activity).putString("card_img", result.getString("card_img")!!)
        Preferences(activity).putString("texture_background", result.getString("texture_background")!!)
        Preferences(activity).putString("lose_msgs_en", result.getString("lose_msgs_en")!!)
        Preferences(activity).putString("lose_msgs_hi", result.getString("lose_msgs_hi")!!)
        Preferences(activity).putBoolean("how_to_play_enabled", result.getBoolean("how_to_play_enabled")!!)
        Preferences(activity).putString("how_to_play_link", result.getString("how_to_play_link")!!)
        Preferences(activity).putInt("scratch_max_point", result.getLong("scratch_max_point")!!.toInt())
        Preferences(activity).putString("scratch_background", result.getString("scratch_background")!!)

        // Fetch only warms Picasso's cache without showing anything. It must come after the puts
        // above, because the URLs are read back from Preferences.
        Picasso.with(activity).load(Preferences(activity).getString("image_msg")).fetch()
        Picasso.with(activity).load(Preferences(activity).getString("profile_background_pic")).fetch()
    }

    /**
     * Some fields are renamed on the way in: the user's "points" becomes "points_of_user" and
     * "daily_chances" becomes "chances_of_user". This keeps them apart from the contest-wide
     * "daily_chances" key written by saveContestConfig.
     */
    fun saveUserData(activity: Activity, result: DocumentSnapshot) {
        Preferences(activity).putInt("points_of_user", result.getLong("points")!!.toInt())
        Preferences(activity).putInt("mobile_number_update_chances", result.getLong("mobile_number_update_chances")!!.toInt())
        Preferences(activity).putInt("chances_of_user", result.getLong("daily_chances")!!.toInt())
        Preferences(activity).putInt("video_chances_of_user", result.getLong("daily_video_chances")!!.toInt())
        Preferences(activity).putBoolean("is_disabled", result.getBoolean("is_disabled")!!)
        Preferences(activity).putInt("lifetime_contest_won", result.getLong("lifetime_contest_won")!!.toInt())
        Preferences(activity).putInt("scratch_cards_left", result.getLong("scratch_cards_left")!!.toInt())
        Preferences(activity).putInt("lifetime_earned", result.getLong("lifetime_earned")!!.toInt())

    }
}
