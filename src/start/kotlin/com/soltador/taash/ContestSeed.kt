/*
 * Builds the app_data/data document of a running contest, with every time set relative to one
 * given moment, and writes it to Firestore. appData reads two drawable resources, Base64-encodes
 * their bytes and points the picture fields at a resource URI. seed stores the whole map in one
 * write, so the document and its times share the same now.
 */
package com.soltador.taash

import android.content.Context
import android.util.Base64
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date

// Seeds the stand-in server (stubs/, in this process) with a live contest: the app_data/data
// document that the splash reads, with every field that it saves.
object ContestSeed {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The trailing L keeps the product
     * a Long.
     */
    const val DAY = 24 * 60 * 60 * 1000L

    /**
     * With now = T, the contest started at T − 86,400,000 ms and ends at T + 518,400,000 ms (six
     * days). date_and_time lies one minute before T. Counts are Long literals, the integer type
     * Firestore maps hold.
     */
    fun appData(context: Context, now: Long = System.currentTimeMillis()): MutableMap<String, Any> {
        // use closes the resource stream once the bytes are read. The same back image also fills
        // scratch_background.
        val cardBack = context.resources.openRawResource(R.drawable.back_big).use { it.readBytes() }
        val texture = context.resources.openRawResource(R.drawable.texture_one_background).use { it.readBytes() }
        // One android.resource URI serves profile_background_pic, image_msg and the only avatar.
        val picture = "android.resource://${context.packageName}/drawable/card_background"
        // Message fields hold several texts joined by '@', which readers split on.
        return mutableMapOf(
            "app_version" to 1L,
            "cards_number" to 6L,
            "is_contest_live" to true,
            "profile_background_pic" to picture,
            "daily_chances" to 5L,
            "daily_video_chances" to 3L,
            "contest_start_time" to Timestamp(Date(now - DAY)),
            "contest_end_time" to Timestamp(Date(now + 6 * DAY)),
            "date_and_time" to Timestamp(Date(now - 60_000)),
            "rules_in_english" to "<p>Remember the card, follow it while the cards are shuffled, then tap it.</p>",
            "rules_in_hindi" to "<p>पत्ता याद रखें, फेंटते समय उस पर नज़र रखें, फिर उसे छुएँ।</p>",
            "can_see_winners" to true,
            "last_winners_date" to "1 Dec 2026",
            "can_see_prizes" to true,
            "can_see_ranks" to true,
            "is_server_ok" to true,
            "ranks_limit" to 50L,
            "reward_video_chances" to 2L,
            "winning_points" to 10L,
            "is_winners_announcing" to false,
            "animations_on_cards" to 3L,
            "msgs_en" to "Welcome to the contest!@Find the card to win points.",
            "msgs_hi" to "प्रतियोगिता में स्वागत है!@अंक जीतने के लिए पत्ता खोजें।",
            "image_msg" to picture,
            "card_img" to Base64.encodeToString(cardBack, Base64.DEFAULT),
            "texture_background" to Base64.encodeToString(texture, Base64.DEFAULT),
            "lose_msgs_en" to "Not this time!@Try again.",
            "lose_msgs_hi" to "इस बार नहीं!@फिर कोशिश करें।",
            "how_to_play_enabled" to false,
            "how_to_play_link" to "https://studio.example/how-to-play",
            "scratch_max_point" to 30L,
            "scratch_background" to Base64.encodeToString(cardBack, Base64.DEFAULT),
            "avatars" to arrayListOf(picture),
        )
    }

    /**
     * set replaces the whole document under the fixed id, so fields missing from appData do not
     * survive a reseed. The returned task is not awaited.
     */
    fun seed(context: Context, now: Long = System.currentTimeMillis()) {
        FirebaseFirestore.getInstance().collection("app_data").document("data").set(appData(context, now))
    }
}
