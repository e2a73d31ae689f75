/*
 * Gives every Activity read-only properties for the game menu layout's widgets. Each getter runs
 * findViewById on every read and caches nothing, so code that touches one widget often repeats the
 * lookup. Because the receiver is any Activity, these properties compile on screens whose content
 * lacks the ids, and the non-null return type then makes a missing view fail when it is read.
 */
package kotlinx.android.synthetic.main.game_menu

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyclingtext.CyclingTextView
import jp.shts.android.library.TriangleLabelView
import com.soltador.taash.R

// View properties of the layout, as the removed kotlin-android-extensions plugin generated them.
val Activity.tv_current_card_suits: TextView get() = findViewById(R.id.tv_current_card_suits)
val Activity.ll_daily_chances_home_inside: View get() = findViewById(R.id.ll_daily_chances_home_inside)
val Activity.iv_current_card_suits: ImageView get() = findViewById(R.id.iv_current_card_suits)
val Activity.iv_sound: ImageView get() = findViewById(R.id.iv_sound)
val Activity.iv_profile_pic: ImageView get() = findViewById(R.id.iv_profile_pic)
val Activity.tv_user_name: TextView get() = findViewById(R.id.tv_user_name)
val Activity.tv_play: TextView get() = findViewById(R.id.tv_play)
val Activity.ll_choose_card_suits: View get() = findViewById(R.id.ll_choose_card_suits)
/**
 * The declared type drives the generic findViewById, so the layout must hold a CyclingTextView
 * under this id, or the read throws a ClassCastException.
 */
val Activity.tv_msgs: CyclingTextView get() = findViewById(R.id.tv_msgs)
val Activity.tv_daily_chances_home: TextView get() = findViewById(R.id.tv_daily_chances_home)
val Activity.iv_winners: ImageView get() = findViewById(R.id.iv_winners)
val Activity.iv_theme: ImageView get() = findViewById(R.id.iv_theme)
val Activity.iv_settings: ImageView get() = findViewById(R.id.iv_settings)
val Activity.iv_prizes: ImageView get() = findViewById(R.id.iv_prizes)
val Activity.iv_help: ImageView get() = findViewById(R.id.iv_help)
val Activity.ll_winners_in_menu: View get() = findViewById(R.id.ll_winners_in_menu)
val Activity.ll_rules_in_menu: View get() = findViewById(R.id.ll_rules_in_menu)
val Activity.ll_prizes_and_ranks_in_menu: View get() = findViewById(R.id.ll_prizes_and_ranks_in_menu)
val Activity.ll_game_menu: View get() = findViewById(R.id.ll_game_menu)
/**
 * Typed as plain View, so callers get only View members such as click listeners and visibility.
 */
val Activity.cv_play: View get() = findViewById(R.id.cv_play)
val Activity.time: TriangleLabelView get() = findViewById(R.id.time)
