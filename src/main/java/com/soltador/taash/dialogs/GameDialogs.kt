/*
 * Builds the game's popup dialogs and runs the startup sync that reconciles the signed-in user's
 * Firestore record with the current contest settings. loadGameData starts a chain of listeners.
 * The app_data/data read feeds AppDataListener, which reads the user's all_users document through
 * UserChancesListener. updateUserChancesData then picks one of three Firestore updates, or none,
 * and the chosen update's listener refreshes local Preferences, calls the caller's userData
 * callback and shows a result dialog. The scratch card follows a second path: the scratch
 * completion callback reveals the prize and writes points and the remaining card count, then
 * ScratchUpdateListener closes the dialog and starts the game. Most popups share the
 * lottie_preview layout from PopupHelper and are tinted with the 'color' preference, which must be
 * a string Color.parseColor accepts.
 */
package com.soltador.taash.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import at.markushi.ui.CircleButton

import com.airbnb.lottie.LottieAnimationView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.jackpocket.scratchoff.ScratchoffController
import com.jackpocket.scratchoff.views.ScratchableLinearLayout
import com.network.monitor.NetworkMonitor
import com.network.monitor.NetworkStatus
import com.soltador.taash.R
import com.soltador.taash.activities.GameMenuActivity
import com.soltador.taash.activities.GamePlayActivity
import com.soltador.taash.activities.WebViewActivity
import com.soltador.taash.util.LoadingDialog
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.NoInternetDialog
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.RateDialog
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster

import java.util.Random

import kotlin.reflect.KFunction0

object GameDialogs {

    /**
     * Writes the locally cached scratch_cards_left minus one to the user's all_users document, so
     * a cached 3 is written as 2. The Preferences value itself is left unchanged, and the write's
     * outcome is not observed because no completion listener is attached.
     */
    private fun updateScratchCardsLeft(activity: Activity) {
        val userData = mapOf(
            Pair("scratch_cards_left",Preferences(activity).getInt("scratch_cards_left") -1),
        )
        FirebaseFirestore.getInstance()
            .collection("all_users")
            .document(FirebaseAuth.getInstance().currentUser!!.uid).update(userData)
    }

    /**
     * Entry point of the startup sync. The loading dialog is shown only when NetworkChecker
     * reports a connection. When offline, the dialog is dismissed without having been shown, the
     * no-internet dialog appears instead and userData is never invoked. When online,
     * AppDataListener carries the activity, dialog, callback and toast flag to the next step, so
     * the dialog stays up until a later listener dismisses it.
     */
    fun loadGameData(activity: Activity, canShowToast: Boolean, userData: () -> Unit) {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.setup(true)
        if (NetworkChecker.isOnline(activity)) {
            loadingDialog.show()
            FirebaseFirestore.getInstance().collection("app_data").document("data").get()
                .addOnCompleteListener(AppDataListener(activity, loadingDialog, userData, canShowToast))
        } else {
            loadingDialog.dismiss()
            NoInternetDialog.showNoInternetDialog(activity)
        }
    }

    /**
     * Second step of the sync. It reads the signed-in user's all_users document and passes the
     * already-fetched contest document (doc) to UserChancesListener, so both snapshots reach
     * updateUserChancesData together. The !! on currentUser throws if nobody is signed in.
     */
    private fun fetchUserChancesData(
        doc: DocumentSnapshot,
        activity: Activity,
        dialog: LoadingDialog,
        userData: () -> Unit,
        canShowToast: Boolean
    ) {
        val cu = FirebaseAuth.getInstance().currentUser!!
        FirebaseFirestore.getInstance()
            .collection("all_users")
            .document(cu.uid).get()
            .addOnCompleteListener(UserChancesListener(activity, doc, dialog, userData, canShowToast))
    }

    /**
     * Builds the scratch prize text as four lines: a random greeting, the won line, the points and
     * the points label. The digits of the points get 1.4x size and the coin colour, and the
     * greeting gets 1.4x size and the 'color' preference colour. Spans are placed with indexOf, so
     * each one lands on the first occurrence of its text.
     */
    private fun buildWinMessage(mContext: Activity, points: Int): SpannableString {
        val msgArray = listOf(
            mContext.getString(R.string.congratulations_),
            mContext.getString(R.string.hooray),
            mContext.getString(R.string.excellent),
            mContext.getString(R.string.fantastic),
        )

        // Random().nextInt(4) yields an index from 0 to 3, so each of the four greetings is
        // equally likely.
        val congrats = msgArray[Random().nextInt(msgArray.size)]
        val wholeText =
            congrats + "\n" + mContext.getString(R.string.you_have_won) + "\n$points\n" + mContext.getString(
                R.string.points
            )
        val spannableStr = SpannableString(wholeText)


        // The end index is start plus the digit count, so for points = 150 the span runs from the
        // first '1' of '150' to three characters later.
        spannableStr.setSpan(RelativeSizeSpan(1.4f), wholeText.indexOf(points.toString()), wholeText.indexOf(points.toString()) + points.toString().length, 0)
        val color = ContextCompat.getColor(mContext, R.color.coin)

        spannableStr.setSpan(
            ForegroundColorSpan(color), wholeText.indexOf(points.toString()),
            wholeText.indexOf(points.toString()) + points.toString().length, 0
        )
        spannableStr.setSpan(
            RelativeSizeSpan(1.4f), wholeText.indexOf(congrats), wholeText.indexOf(
                congrats
            ) + congrats.length, 0
        )
        spannableStr.setSpan(
            ForegroundColorSpan(
                Color.parseColor(
                    Preferences(mContext).getString("color")
                )
            ), wholeText.indexOf(congrats), wholeText.indexOf(
                congrats
            ) + congrats.length, 0
        )
        return spannableStr
    }


    /**
     * Shows a maintenance notice with the construction animation played once, because repeatCount
     * 0 means no repeats. backToHome decides what Close does. Both branches dismiss the popup, and
     * true additionally calls the activity's onBackPressed so the user leaves the current screen.
     */
    fun showMaintenanceDialog(act: Activity, backToHome: Boolean) {
        val popup = PopupHelper(act, R.layout.lottie_preview)
        popup.setup(false)
        popup.show(Gravity.CENTER)
        val view = popup.view
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).text =
            act.getString(R.string.server_under_maintenance)
        view.findViewById<LottieAnimationView>(R.id.lottie_preview)
            .setAnimation(R.raw.construction)
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).repeatCount = 0
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).playAnimation()
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview)
            .setTextColor(Color.parseColor(Preferences(act).getString("color")))
        view.findViewById<LinearLayout>(R.id.ll_lottie_preview)
            .setBackgroundColor(Color.parseColor(Preferences(act).getString("color")))
        view.findViewById<AppCompatTextView>(R.id.tv_yes).text = act.getString(R.string.close)
        view.findViewById<AppCompatTextView>(R.id.tv_yes).setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(
                act
            )
        )
        view.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener {
            if(backToHome) {
                popup.dismiss()
                act.onBackPressed()
            }else{
                popup.dismiss()
            }
        }
    }
    /**
     * Warns that the contest has not started but still lets the player continue. 'Play anyway'
     * dismisses the popup and opens GamePlayActivity with the left-slide transition; the current
     * activity is not finished here. Unlike the other lottie_preview popups in this object it
     * calls setup(true). The animation plays three times: the first run plus repeatCount 2.
     */
    fun showContestNotLiveDialog(act: Activity) {
        val popup = PopupHelper(act, R.layout.lottie_preview)
        popup.setup(true)
        popup.show(Gravity.CENTER)
        val view = popup.view
        view.findViewById<LottieAnimationView>(R.id.lottie_preview)
            .setAnimation(R.raw.contest_not_live)
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).repeatCount = 2
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).playAnimation()
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview)
            .setTextColor(Color.parseColor(Preferences(act).getString("color")))
        view.findViewById<LinearLayout>(R.id.ll_lottie_preview)
            .setBackgroundColor(Color.parseColor(Preferences(act).getString("color")))
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).text =
            act.getString(R.string.contest_not_started_yet)
        view.findViewById<AppCompatTextView>(R.id.tv_yes).text = act.getString(R.string.play_anyway)
        view.findViewById<AppCompatTextView>(R.id.tv_yes).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(act))
        view.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener {
            popup.dismiss()
            val intent = Intent(act, GamePlayActivity::class.java)
            act.startActivity(intent)
            act.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        }
    }

    /**
     * Shown by ChancesUpdateListener after a successful chances refresh. The text comes from
     * buildCongratsMessage, and the flip-in animation starts 200 ms after the popup is shown. The
     * OK button dismisses the popup and then hands over to RateDialog.checkAndShowRate.
     */
    @SuppressLint("SetTextI18n")
    fun showChancesUpdatedDialog(activity: Activity) {
        val mDialog = PopupHelper(activity, R.layout.chances_updated_ui)
        mDialog.setup(false)
        mDialog.show(Gravity.CENTER)
        val view = mDialog.view
        val updatedText = view.findViewById<AppCompatTextView>(R.id.tv_chances_ui)

        updatedText.text = buildCongratsMessage(activity)
        // Handler() with no arguments binds to the calling thread's Looper, so this method must be
        // called from a Looper thread such as the main thread.
        Handler().postDelayed(
            FlipInAnimationRunnable(view),
            200
        )

        view.findViewById<CircleButton>(R.id.cb_ok).setOnClickListener {
            mDialog.dismiss()
            RateDialog.checkAndShowRate(activity)
        }
    }

    /**
     * The text reads, on separate lines, congratulations, the today's-chances line, the
     * daily_chances count, then the chance word and a full stop. The count gets 1.1x size and a
     * fixed colour; the congratulations word gets 1.3x size. daily_chances is re-read from
     * Preferences for every index, so each read must return the same number. With daily_chances =
     * 5, the count spans cover the first '5' in the text.
     */
    private fun buildCongratsMessage(activity: Activity): SpannableString {
        val wholeText = activity.getString(R.string.congratulations) + " " + "\n" +
                activity.getString(R.string.you_got_todays) + "\n${
                    Preferences(activity).getInt("daily_chances")
                }\n" + activity.getString(R.string.chance_small) + activity.getString(R.string.full_stop)
        val spannableStr = SpannableString(wholeText)

        spannableStr.setSpan(
            RelativeSizeSpan(1.1f),
            wholeText.indexOf(Preferences(activity).getInt("daily_chances").toString()),
            wholeText.indexOf(Preferences(activity).getInt("daily_chances").toString()) + Preferences(activity).getInt(
                "daily_chances"
            ).toString().length,
            0
        )
        spannableStr.setSpan(
            RelativeSizeSpan(1.3f),
            wholeText.indexOf(activity.getString(R.string.congratulations)),
            wholeText.indexOf(activity.getString(R.string.congratulations)) + activity.getString(
                R.string.congratulations
            ).length,
            0
        )
            spannableStr.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFD9275A")),
                wholeText.indexOf(Preferences(activity).getInt("daily_chances").toString()),
                wholeText.indexOf(Preferences(activity).getInt("daily_chances").toString()) + Preferences(
                    activity
                ).getInt("daily_chances").toString().length,
                0
            )
        return spannableStr
    }

    /**
     * Shown after a new contest has reset the user's points, by both PointsResetListener and
     * BothUpdateListener. It mirrors showChancesUpdatedDialog, with a fixed message and a shake
     * animation started 200 ms after showing, and OK again leads to RateDialog.checkAndShowRate.
     */
    @SuppressLint("SetTextI18n")
    fun showPointsResetDialog(activity: Activity) {
        val mDialog = PopupHelper(activity, R.layout.points_reset_ui)
        mDialog.setup(false)
        mDialog.show(Gravity.CENTER)
        val view = mDialog.view
        val updatedText = view.findViewById<AppCompatTextView>(R.id.tv_chances_ui)
        updatedText.text =
            activity.getString(R.string.new_contest_started_points_has_been_reset)
        Handler().postDelayed(ShakeAnimationRunnable(view), 200)
        view.findViewById<CircleButton>(R.id.cb_ok).setOnClickListener {
            mDialog.dismiss()
            RateDialog.checkAndShowRate(activity)
        }
    }

    /**
     * Offers the how-to-play guide. Both cards set user_know_how_to_play to true, so declining
     * also counts as having seen the prompt. The yes card also opens WebViewActivity, with the
     * how_to_play_link preference as the url extra and the localized how-to-play title.
     */
    fun showHowToPlayDialog(act: Activity) {
        val dialog = PopupHelper(act, R.layout.how_to_play)
        dialog.setup(false)
        dialog.show(Gravity.CENTER)
        val view = dialog.view

        view.findViewById<CardView>(R.id.cv_yes_).setCardBackgroundColor(Color.parseColor(Preferences(act).getString("color")))
        view.findViewById<CardView>(R.id.cv_no_).setCardBackgroundColor(ContextCompat.getColor(act, R.color.red))

        view.findViewById<CardView>(R.id.cv_no_).setOnClickListener {
            dialog.dismiss()
            Preferences(act).putBoolean("user_know_how_to_play", true)
        }
        view.findViewById<CardView>(R.id.cv_yes_).setOnClickListener {
            dialog.dismiss()
            Preferences(act).putBoolean("user_know_how_to_play", true)
            val intent = Intent(act, WebViewActivity::class.java)
            intent.putExtra("url", Preferences(act).getString("how_to_play_link"))
            intent.putExtra("title", act.getString(R.string.how_to_play))
            act.startActivity(intent)
            act.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        }
    }


    /**
     * Builds the reward-video offer: the prompt, the reward_video_chances count, the chances word
     * and a question mark, joined with spaces. The count is enlarged 1.3x and given a fixed
     * colour. With reward_video_chances = 3, both spans cover the first '3' in the text.
     */
    private fun buildWatchVideoMessage(activity: Activity): SpannableString {
        val wholeText = activity.getString(R.string.chances_over_would_you_like_to_watch_video) + " " + Preferences(activity).getInt("reward_video_chances") + " " + activity.getString(R.string.chances_) +"?"
        val spannableStr = SpannableString(wholeText)

        spannableStr.setSpan(
            RelativeSizeSpan(1.3f),
            wholeText.indexOf(Preferences(activity).getInt("reward_video_chances").toString()),
            wholeText.indexOf(Preferences(activity).getInt("reward_video_chances").toString()) + Preferences(activity).getInt(
                "reward_video_chances"
            ).toString().length,
            0
        )
        spannableStr.setSpan(
            ForegroundColorSpan(Color.parseColor("#5d9c41")),
            wholeText.indexOf(Preferences(activity).getInt("reward_video_chances").toString()),
            wholeText.indexOf(Preferences(activity).getInt("reward_video_chances").toString()) + Preferences(
                activity
            ).getInt("reward_video_chances").toString().length,
            0
        )
        return spannableStr
    }

    /**
     * Shows the scratch card in a plain Dialog that back presses and outside taps cannot cancel,
     * so it closes only through the close icon or the scratch completion path. The prize is drawn
     * before the user scratches, and its message is prebuilt but kept INVISIBLE until
     * ScratchRevealRunnable shows it. Closing early spends a card and starts the game with no
     * points. Finishing the scratch runs ScratchRevealRunnable, updateScratchResultData and
     * ScratchUpdateListener, which finally calls startGame.
     */
    @SuppressLint("SetTextI18n")
    fun showScratchCardDialog(act: Activity, scratchController: ScratchoffController, startGame: KFunction0<Unit>) {
        val dialog = Dialog(act, R.style.DialogCustomTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.scratch_card)
        // Picks uniformly from the inclusive range 5..scratch_max_point, so a maximum of 20 gives
        // 16 possible values. A maximum below 5 makes the range empty, and first() then throws
        // NoSuchElementException.
        val randomPoints = (5..Preferences(act).getInt("scratch_max_point")).shuffled().first()
        val progressBar = dialog.findViewById<ProgressBar>(R.id.pb)
        progressBar.indeterminateDrawable.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.MULTIPLY
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_congrats_msg).text =
            buildWinMessage(act, randomPoints)
        dialog.findViewById<AppCompatTextView>(R.id.tv_congrats_msg).visibility = View.INVISIBLE

        // Shows the upper prize bound, which is the same scratch_max_point that caps randomPoints.
        dialog.findViewById<AppCompatTextView>(R.id.tv_win_up_to).text =
            act.getString(R.string.scratch_and_win) + "\n" + Preferences(act).getInt("scratch_max_point") + " " + act.getString(
                R.string.points
            ) + act.getString(R.string.full_stop)

        // An empty listener still makes the no-internet banner clickable, so taps on it are
        // consumed instead of passing to views beneath it.
        dialog.findViewById<AppCompatTextView>(R.id.tv_no_internet).setOnClickListener { }

        // The scratch cover image is decoded from the scratch_background preference. If decoding
        // or setting it throws, the cover falls back to the green colour resource instead.
        try {
            val bmp = BitmapDecoder.decodeBase64Bitmap(
                act, Preferences(act).getString("scratch_background")
            )
            dialog.findViewById<AppCompatImageView>(R.id.iv_scratch_view).setImageBitmap(bmp)
        } catch (e: Exception) {
            dialog.findViewById<AppCompatImageView>(R.id.iv_scratch_view)
                .setBackgroundColor(ContextCompat.getColor(act, R.color.green))
        }


        // The completion callback is set before attach binds the scratchable cover and the layout
        // behind it. ScratchRevealRunnable receives the same randomPoints used in the prebuilt
        // message, so the prize shown matches the prize saved.
        scratchController.setCompletionCallback(
            ScratchRevealRunnable(
                act, dialog, startGame, randomPoints
            )
        ).attach(
            dialog.findViewById<ScratchableLinearLayout>(R.id.scratch_view),
            dialog.findViewById<RelativeLayout>(R.id.scratch_view_behind)
        )

        // Closing forfeits the card: the remote count is decremented and the game starts without
        // any points being added.
        dialog.findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
            dialog.dismiss()
            updateScratchCardsLeft(act)
            startGame()
        }
        // Keeps the no-internet banner in step with connectivity while the dialog is open.
        NetworkMonitor.get(act).addListener(NetworkStatusListener(dialog))
        dialog.show()
    }


    /**
     * Writes the scratch outcome in a single update, computing both fields from local Preferences.
     * For example, points_of_user 40 with randomPoints 12 writes points 52, and a cached card
     * count of 2 writes 1. Local Preferences are not changed here. ScratchUpdateListener receives
     * the dialog and callback so it can close the dialog and continue once the write finishes.
     */
    private fun updateScratchResultData(
        act: Activity,
        onScratchComplete: KFunction0<Unit>,
        dialog: Dialog,
        randomPoints: Int
    ) {
        val userData = mapOf(
            Pair("scratch_cards_left",Preferences(act).getInt("scratch_cards_left") -1),
            Pair("points", Preferences(act).getInt("points_of_user") + randomPoints)
        )

        FirebaseFirestore.getInstance()
            .collection("all_users")
            .document(FirebaseAuth.getInstance().currentUser!!.uid).update(userData)
            .addOnCompleteListener(
                ScratchUpdateListener(
                    dialog,
                    onScratchComplete,
                    act
                )
            )
    }

        /**
         * Tells the player that their chances are used up. Close only dismisses the popup, and the
         * animation plays three times.
         */
        fun showChancesOverDialog(act: Activity) {
            val mDialog = PopupHelper(act, R.layout.lottie_preview)
            mDialog.setup(false)
            mDialog.show(Gravity.CENTER)
            val view = mDialog.view
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).setAnimation(R.raw.chances_over)
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).repeatCount = 2
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).playAnimation()
            view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview)
                .setTextColor(Color.parseColor(Preferences(act).getString("color")))
            view.findViewById<LinearLayout>(R.id.ll_lottie_preview)
                .setBackgroundColor(Color.parseColor(Preferences(act).getString("color")))
            view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).text =
                act.getString(R.string.chances_over)
            view.findViewById<AppCompatTextView>(R.id.tv_yes).text = act.getString(R.string.close)

            view.findViewById<AppCompatTextView>(R.id.tv_yes).setBackgroundResource(
                ThemeAttrs.getSelectableBackgroundRes(
                    act
                )
            )

            view.findViewById<AppCompatTextView>(R.id.tv_no).setBackgroundResource(
                ThemeAttrs.getSelectableBackgroundRes(
                    act
                )
            )

            view.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener {
               mDialog.dismiss()
            }
        }

    /**
     * Offers a rewarded video when chances run out, making the yes/no pair and the divider
     * visible. Yes marks a reward as pending in GameMenuActivity before dismissing and calling
     * onWatch. No only dismisses and leaves the flag as it was.
     */
    fun showWatchVideoForChancesDialog(act: Activity, onWatch: () -> Unit) {
        val mDialog = PopupHelper(act, R.layout.lottie_preview)
        mDialog.setup(false)
        mDialog.show(Gravity.CENTER)
        val view = mDialog.view
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).setAnimation(R.raw.chances_over)
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).repeatCount = 2
        view.findViewById<LottieAnimationView>(R.id.lottie_preview).playAnimation()
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview)
            .setTextColor(Color.parseColor(Preferences(act).getString("color")))
        view.findViewById<LinearLayout>(R.id.ll_lottie_preview)
            .setBackgroundColor(Color.parseColor(Preferences(act).getString("color")))
        view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).text =
            buildWatchVideoMessage(act)
        view.findViewById<AppCompatTextView>(R.id.tv_no).visibility = View.VISIBLE
        view.findViewById<View>(R.id.view).visibility = View.VISIBLE
        view.findViewById<AppCompatTextView>(R.id.tv_yes).text = act.getString(R.string.yes)
        view.findViewById<AppCompatTextView>(R.id.tv_no).text = act.getString(R.string.no)

        view.findViewById<AppCompatTextView>(R.id.tv_yes).setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(
                act
            )
        )

        view.findViewById<AppCompatTextView>(R.id.tv_no).setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(
                act
            )
        )

        view.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener {
            GameMenuActivity.setRewardPending(true)
            mDialog.dismiss()
            onWatch()
        }

        view.findViewById<AppCompatTextView>(R.id.tv_no).setOnClickListener {
            mDialog.dismiss()
        }
    }

        /**
         * Tells the player that winners are being processed. Close only dismisses the popup, and
         * the animation plays three times.
         */
        fun showWinnerAnnouncementDialog(
            act: Activity
        ) {
            val mDialog = PopupHelper(act, R.layout.lottie_preview)
            mDialog.setup(false)
            mDialog.show(Gravity.CENTER)
            val view = mDialog.view
            view.findViewById<LottieAnimationView>(R.id.lottie_preview)
                .setAnimation(R.raw.winner_announcement)
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).repeatCount = 2
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).playAnimation()
            view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview)
                .setTextColor(Color.parseColor(Preferences(act).getString("color")))
            view.findViewById<LinearLayout>(R.id.ll_lottie_preview)
                .setBackgroundColor(Color.parseColor(Preferences(act).getString("color")))
            view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).text =
                act.getString(R.string.winners_announcement_in_processing)
            view.findViewById<AppCompatTextView>(R.id.tv_yes).text = act.getString(R.string.close)

            view.findViewById<AppCompatTextView>(R.id.tv_yes).setBackgroundResource(
                ThemeAttrs.getSelectableBackgroundRes(
                    act
                )
            )

            view.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener {
                mDialog.dismiss()
            }
        }


        /**
         * Shows msg over the error animation, which plays once. Restart dismisses the popup first
         * and then calls onRestart, so the popup is already gone when the callback runs.
         */
        fun showErrorDialog(act: Activity,msg:String,onRestart: () -> Unit) {
            val mDialog = PopupHelper(act, R.layout.lottie_preview)
            mDialog.setup(false)
            mDialog.show(Gravity.CENTER)
            val view = mDialog.view
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).setAnimation(R.raw.error)
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).repeatCount = 0
            view.findViewById<LottieAnimationView>(R.id.lottie_preview).playAnimation()
            view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview)
                .setTextColor(Color.parseColor(Preferences(act).getString("color")))
            view.findViewById<LinearLayout>(R.id.ll_lottie_preview)
                .setBackgroundColor(Color.parseColor(Preferences(act).getString("color")))
            view.findViewById<AppCompatTextView>(R.id.tv_lottie_preview).text = msg
            view.findViewById<AppCompatTextView>(R.id.tv_yes).text = act.getString(R.string.restart)
            view.findViewById<AppCompatTextView>(R.id.tv_yes).setBackgroundResource(
                ThemeAttrs.getSelectableBackgroundRes(
                    act
                )
            )
            view.findViewById<AppCompatTextView>(R.id.tv_yes).setOnClickListener {
                mDialog.dismiss()
                onRestart()
            }
        }



    /**
     * Decides what the user's record needs, based on the contest document. Chances are stale when
     * the user's chances_updation_time is earlier than the contest's date_and_time. The contest is
     * new when the user's current_contest differs by equals from contest_start_time. Stale and new
     * writes bothUpdate, stale only writes updateChances, and new only writes resetPoints. If
     * neither holds, nothing is written: the dialog is dismissed, a toast is optionally shown and
     * userData runs at once.
     */
    private fun updateUserChancesData(
        contestDetails: DocumentSnapshot,
        userDetails: DocumentSnapshot,
        processDialog: LoadingDialog,
        activity: Activity,
        userData: () -> Unit,
        canShowToast: Boolean
    ) {

        val ref = FirebaseFirestore.getInstance().collection("all_users")
            .document(FirebaseAuth.getInstance().currentUser!!.uid)

        // Refreshes chances from the contest by copying its daily and video chance counts and
        // setting scratch_cards_left to 4. It also stamps chances_updation_time with the contest's
        // date_and_time, so the next sync no longer sees the chances as stale.
        val updateChances = mapOf(
            Pair("daily_chances", contestDetails.getLong("daily_chances")),
            Pair("chances_updation_time", contestDetails.getTimestamp("date_and_time")),
            Pair("scratch_cards_left", 4),
            Pair("daily_video_chances",contestDetails.getLong("daily_video_chances"))
        )

        // Starts the user on the new contest by zeroing points and match counters and incrementing
        // lifetime_participated, for example from 3 to 4. Recording contest_start_time as
        // current_contest stops the reset from repeating. A missing lifetime_participated throws
        // at the !! while this map is built, before any branch is chosen.
        val resetPoints = mapOf(
            Pair("points", 0),
            Pair("lifetime_participated", userDetails.getLong("lifetime_participated")!! + 1),
            Pair("matches_played", 0),
            Pair("losses_match", 0),
            Pair("current_contest", contestDetails.getTimestamp("contest_start_time"))
        )

        // Holds all nine fields of updateChances and resetPoints, written in one update so both
        // changes land together.
        val bothUpdate = mapOf(
            Pair("daily_chances", contestDetails.getLong("daily_chances")),
            Pair("chances_updation_time", contestDetails.getTimestamp("date_and_time")),
            Pair("matches_played", 0),
            Pair("losses_match", 0),
            Pair("scratch_cards_left", 4),
            Pair("daily_video_chances",contestDetails.getLong("daily_video_chances")),
            Pair("points", 0),
            Pair("current_contest", contestDetails.getTimestamp("contest_start_time")),
            Pair("lifetime_participated", userDetails.getLong("lifetime_participated")!! + 1)
        )

        // Both timestamps must be present, because a missing one throws here. Example: user
        // seconds 100 against contest seconds 200 gives compareTo < 0, so the chances are stale.
        val userChancesTime = userDetails.getTimestamp("chances_updation_time")!!
        val contestUpdationTime = contestDetails.getTimestamp("date_and_time")!!
        // Chances are stale and a new contest has started: refresh chances and reset points together
        if (userChancesTime.compareTo(contestUpdationTime) < 0 && userDetails.getTimestamp("current_contest") != contestDetails.getTimestamp(
                "contest_start_time"
            )!!
        ) {
            // Each branch attaches its own listener, so the local Preferences changes and the
            // dialog shown match the fields written.
            ref.update(bothUpdate).addOnCompleteListener(BothUpdateListener(activity, userData, processDialog))
        } else if (userChancesTime.compareTo(contestUpdationTime) < 0) {
            ref.update(updateChances)
                .addOnCompleteListener(ChancesUpdateListener(activity, userData, processDialog))
        } else {
            // Chances are current, so only the contest check remains.
            if (userDetails.getTimestamp("current_contest") != contestDetails.getTimestamp("contest_start_time")!!) {
                ref.update(resetPoints).addOnCompleteListener(PointsResetListener(activity, userData, processDialog))
            } else {
                // Nothing to write, so the loading dialog is closed before control passes to
                // userData.
                processDialog.dismiss()
                if (canShowToast) {
                    Toaster.showShortToast(activity, activity.getString(R.string.chances_updated), 1)
                }
                userData()
            }
        }
    }




    /**
     * First listener in the sync chain, handling the app_data/data read. On success the snapshot
     * is saved locally through ContestSettingsSync before the user read starts. On failure the
     * loading dialog is dismissed and an error toast is shown, and the chain stops.
     */
    private class AppDataListener(
        private val activity: Activity,
        private val dialog: LoadingDialog,
        private val userData: () -> Unit,
        private val canShowToast: Boolean
    ) : OnCompleteListener<DocumentSnapshot> {
        override fun onComplete(task: Task<DocumentSnapshot>) {
            if (task.isSuccessful) {
                ContestSettingsSync.saveContestConfig(activity, task.result!!)
                fetchUserChancesData(
                    task.result!!,
                    activity,
                    dialog,
                    userData,
                    canShowToast
                )
            } else {
                dialog.dismiss()
                Toaster.showShortToast(activity, activity.getString(R.string.went_wrong) + "\nCode- 103", 3)
            }
            if (task.isCanceled) {
                dialog.dismiss()
                Toaster.showShortToast(activity, activity.getString(R.string.went_wrong), 3)
            }
        }

    }

    /**
     * Second listener in the chain. It holds the contest snapshot from the first read and, when
     * the user document arrives, saves it through ContestSettingsSync and passes both snapshots to
     * updateUserChancesData. On failure the loading dialog is dismissed with an error toast and
     * userData is not called.
     */
    private class UserChancesListener(
        private val activity: Activity,
        private val contestDocument: DocumentSnapshot,
        private val processDialog: LoadingDialog,
        private val userData: () -> Unit,
        private val canShowToast: Boolean
    ) : OnCompleteListener<DocumentSnapshot> {
        override fun onComplete(task: Task<DocumentSnapshot>) {
            if (task.isSuccessful) {
                ContestSettingsSync.saveUserData(activity, task.result!!)
                updateUserChancesData(
                    contestDocument,
                    task.result!!,
                    processDialog,
                    activity,
                    userData,
                    canShowToast
                )
            } else {
                processDialog.dismiss()
                Toaster.showShortToast(activity, activity.getString(R.string.went_wrong), 3)
            }
            if (task.isCanceled) {
                Toaster.showShortToast(activity, activity.getString(R.string.went_wrong), 3)
                processDialog.dismiss()
            }
        }
    }


    /**
     * Runs when the scratch is complete. It plays a sound, shows the progress bar and the win
     * message, and hides the close icon and the prize-bound text so the card cannot be closed
     * while the result is saved. Then it starts the Firestore write.
     */
    private class ScratchRevealRunnable(
        private val act: Activity, private val dialog: Dialog,
        private val onScratchComplete: KFunction0<Unit>, private val randomPoints: Int
    ) : Runnable {
        override fun run() {
            SoundManager.playSound(act, 5)
            dialog.findViewById<ProgressBar>(R.id.pb).visibility = View.VISIBLE
            dialog.findViewById<AppCompatImageView>(R.id.iv_close).visibility = View.INVISIBLE
            dialog.findViewById<AppCompatTextView>(R.id.tv_win_up_to).visibility = View.INVISIBLE
            dialog.findViewById<AppCompatTextView>(R.id.tv_congrats_msg).visibility = View.VISIBLE

            updateScratchResultData(
                act,
                onScratchComplete,
                dialog,
                randomPoints
            )
        }
    }

    /**
     * Shows the no-internet banner whenever the monitor reports the network as inactive and hides
     * it when active; status and networkChanged are not consulted.
     */
    private class NetworkStatusListener(private val dialog: Dialog) :
        NetworkStatus.Listener {
        override fun onStatusChanged(status: Int, isActive: Boolean, networkChanged: Boolean) {
            if (isActive) {
                dialog.findViewById<AppCompatTextView>(R.id.tv_no_internet).visibility = View.INVISIBLE
            } else {
                dialog.findViewById<AppCompatTextView>(R.id.tv_no_internet).visibility = View.VISIBLE
            }
        }
    }


    /**
     * Finishes the scratch flow after the result write. On success it waits 2500 ms so the
     * revealed prize stays on screen before the dialog closes and the game continues. On failure
     * it closes at once, continues the game anyway and shows an error toast. onScratchComplete
     * runs in both cases.
     */
    private class ScratchUpdateListener(
        private val dialog: Dialog,
        private val onScratchComplete: KFunction0<Unit>,
        private val act: Activity
    ) : OnCompleteListener<Void> {
        override fun onComplete(it: Task<Void>) {
            if (it.isSuccessful) {
                Handler().postDelayed({
                    dialog.dismiss()
                    onScratchComplete()
                }, 2500)
            } else {
                dialog.dismiss()
                onScratchComplete()
                Toaster.showShortToast(
                    act,
                    act.getString(R.string.went_wrong) + "\nCode- 114",
                    3
                )
            }
        }

    }

    /**
     * Completes the chances-only update. It copies the locally stored daily_chances into
     * chances_of_user, runs userData, closes the loading dialog, plays a sound and shows
     * showChancesUpdatedDialog. On failure it only closes the dialog and shows a toast, so
     * userData is not called.
     */
    private class ChancesUpdateListener(
        private val activity: Activity,
        private val userData: () -> Unit,
        private val processDialog: LoadingDialog
    ) : OnCompleteListener<Void> {
        override fun onComplete(it: Task<Void>) {
            if (it.isSuccessful) {
                Preferences(activity).putInt("chances_of_user",Preferences(activity).getInt("daily_chances"))
                userData()
                processDialog.dismiss()
                SoundManager.playSound(activity, 5)
                showChancesUpdatedDialog(activity)
            } else {
                processDialog.dismiss()
                Toaster.showShortToast(
                    activity,
                    activity.getString(R.string.went_wrong) + "\nCode- 105",
                    3
                )
            }
        }

    }


    /**
     * Completes the points-only reset by setting points_of_user to 0 locally, matching the points
     * written remotely. It then follows the same userData, dismiss, sound and dialog sequence as
     * ChancesUpdateListener, but shows showPointsResetDialog.
     */
    private class PointsResetListener(
        private val activity: Activity,
        private val userData: () -> Unit,
        private val processDialog: LoadingDialog
    ) : OnCompleteListener<Void> {
        override fun onComplete(it: Task<Void>) {
            if (it.isSuccessful) {
                Preferences(activity).putInt("points_of_user",0)
                userData()
                processDialog.dismiss()
                SoundManager.playSound(activity, 5)
                showPointsResetDialog(activity)
            } else {
                processDialog.dismiss()
                Toaster.showShortToast(
                    activity,
                    activity.getString(R.string.went_wrong) + "\nCode- 104",
                    3
                )
            }
        }
    }


    /**
     * Flips the tv_chances_ui text in around the Y axis once, over 1000 ms, with an
     * accelerate-decelerate curve.
     */
    private class FlipInAnimationRunnable(private val view: View) : Runnable {
        override fun run() {
            YoYo.with(Techniques.FlipInY)
                .duration(1000)
                .repeat(0)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .playOn(view.findViewById<AppCompatTextView>(R.id.tv_chances_ui))
        }

    }

    /**
     * Shakes the tv_chances_ui text once for 1200 ms; the points_reset_ui layout uses the same
     * view id.
     */
    private class ShakeAnimationRunnable(private val view: View) : Runnable {
        override fun run() {
            YoYo.with(Techniques.Shake)
                .duration(1200)
                .repeat(0)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .playOn(view.findViewById<AppCompatTextView>(R.id.tv_chances_ui))
        }
    }

    /**
     * Completes the combined update by applying both local changes: points_of_user is zeroed and
     * chances_of_user is copied from daily_chances. It then runs userData and shows the
     * points-reset dialog rather than the chances dialog. A failed write only closes the loading
     * dialog and shows a toast.
     */
    private class BothUpdateListener(
        private val activity: Activity,
        private val userData: () -> Unit,
        private val processDialog: LoadingDialog
    ) : OnCompleteListener<Void> {
        override fun onComplete(it: Task<Void>) {
            if (it.isSuccessful) {
                Preferences(activity).putInt("points_of_user",0)
                Preferences(activity).putInt("chances_of_user",Preferences(activity).getInt("daily_chances"))
                userData()
                processDialog.dismiss()
                SoundManager.playSound(activity, 5)
                showPointsResetDialog(activity)
            } else {
                processDialog.dismiss()
                Toaster.showShortToast(
                    activity,
                    activity.getString(R.string.went_wrong) + "\nCode- 106",
                    3
                )
            }
        }

    }

}
