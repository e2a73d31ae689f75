/*
 * Shows the end-of-match result panel and records the outcome in the signed-in user's Firestore
 * document under "all_users". It also grants extra chances after a reward video. Each result
 * method first shows its panel, then reads the user document. From the values read it builds a map
 * of new counters and writes that map back with update. On success it calls onShowAds and waits a
 * fixed delay before hiding the panel and calling onGameReady; on failure it hides the panel and
 * passes onGameReady to GameDialogs.showErrorDialog. The Preferences key "continuousWins" is
 * shared state: wins raise it up to 3 and it scales the points awarded, while losses reset it to
 * 1.
 */
package com.soltador.taash.dialogs

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import at.markushi.ui.CircleButton
import com.airbnb.lottie.LottieAnimationView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FieldValue
import com.soltador.taash.R
import com.soltador.taash.util.LoadingDialog
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.RateDialog
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.Toaster
import java.util.Random

object GameResultHelper {

    /**
     * Needs a signed-in user, because user!! throws when currentUser is null. It spends one video
     * chance and adds the "reward_video_chances" preference to daily_chances. For example, video
     * chances 3, chances 2 and a reward of 5 are written back as video chances 2 and chances 7.
     * The loading dialog is dismissed on every completion path before the user sees the outcome.
     */
    fun claimVideoReward(activity: Activity){
        val loading = LoadingDialog(activity)
        loading.setup(false)
        loading.show()
        val fireStore = FirebaseFirestore.getInstance().collection("all_users")
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val userDocument = fireStore.document(user!!.uid)
        userDocument.get().addOnCompleteListener { task ->
            if(task.isSuccessful()){
                val ds = task.result
                // getLong returns null when the field is absent, so the !! operators below throw
                // inside the listener if the document lacks either counter.
                val currentVideoChances = ds!!.getLong("daily_video_chances")
                val currentChances = ds.getLong("daily_chances")
                val map = mapOf(
                    Pair("daily_video_chances",currentVideoChances!! - 1),
                    Pair("daily_chances",currentChances!! + Preferences(activity).getInt("reward_video_chances")),
                )
                // Only the two named fields are changed; update leaves the rest of the document as
                // it is and fails if the document does not exist.
                userDocument.update(map)
                    .addOnCompleteListener { updateTask ->
                        loading.dismiss()
                        // The success sound and the chances dialog appear only after the write
                        // succeeds, so the dialog never reports chances that were not stored.
                        if(updateTask.isSuccessful){
                            SoundManager.playSound(activity,5)
                            showChancesDialog(activity)
                        }else{
                            val message = activity.getString(R.string.went_wrong) + "\n" + "Code 112"
                            Toaster.showShortToast(activity,message,3)
                        }
                    }
            }else
            {
                loading.dismiss()
                Toaster.showShortToast(activity,activity.getString(R.string.went_wrong),3)
            }
        }
    }
    /**
     * Records a win. The panel is shown at once so the player gets feedback while the network
     * calls run. When nobody is signed in, nothing is written and the panel simply closes after
     * 3000 ms.
     */
    fun showWinResult(activity: Activity,confetti: LottieAnimationView,onGameReady: () -> Unit,cvMsg: CardView, tvMsg: AppCompatTextView, laLoading: LottieAnimationView, onShowAds: () -> Unit){
        showWinPanel(cvMsg,tvMsg,confetti,activity,laLoading)
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if(user!=null){
            val fireStore = FirebaseFirestore.getInstance().collection("all_users")
            val userDocument = fireStore.document(user.uid)
            userDocument.get()
                .addOnCompleteListener { task ->
                    if(task.exception == null){
                        val ds = task.result
                        val currentChances = ds!!.getLong("daily_chances")
                        val currentMatchesPlayed = ds.getLong("matches_played")
                        val currentLifeTimePlayed = ds.getLong("lifetime_played")
                        val currentPoints = ds.getLong("points")
                        val currentLifeTimePoints = ds.getLong("lifetime_points")

                        // Points use the streak value from before it is incremented. For example,
                        // winning_points 10 and continuousWins 2 add 20 to both points and
                        // lifetime_points, and the streak then becomes 3.
                        val map = mapOf(
                            Pair("last_played", FieldValue.serverTimestamp()),
                            Pair("matches_played",currentMatchesPlayed!! + 1),
                            Pair("lifetime_played",currentLifeTimePlayed!! + 1),
                            Pair("daily_chances",currentChances!! - 1),
                            Pair("points",currentPoints!! + computeWinPoints(activity)),
                            Pair("lifetime_points",currentLifeTimePoints!! + computeWinPoints(activity)))
                        // The streak is raised only after the write succeeds, so it grows only
                        // when the matching points were stored.
                        userDocument.update(map).addOnCompleteListener { updateTask ->
                            if (updateTask.isSuccessful) {
                                incrementContinuousWins(activity)
                                onShowAds()
                                // Firestore runs completion listeners on the main thread by
                                // default, so this no-argument Handler posts to the main looper
                                // and the view changes stay on the UI thread.
                                Handler().postDelayed({
                                    onGameReady()
                                    hideWinPanel(cvMsg,tvMsg,confetti,activity,laLoading)},3000)
                            }else {
                                // The panel is hidden before the error dialog appears. onGameReady
                                // is not called here but handed to the dialog.
                                hideWinPanel(cvMsg,tvMsg,confetti,activity,laLoading)
                                val message = activity.getString(R.string.went_wrong) + "\n" + "Code- 110"
                                GameDialogs.showErrorDialog(activity,message,onGameReady)
                            }
                        }
                    }else{
                        hideWinPanel(cvMsg,tvMsg,confetti,activity,laLoading)
                        val message = activity.getString(R.string.went_wrong)
                        GameDialogs.showErrorDialog(activity,message,onGameReady)
                    }
                }
        }else{
            Handler().postDelayed({
                hideWinPanel(cvMsg,tvMsg,confetti,activity,laLoading)
                onGameReady()
            },3000)
        }
    }

    /**
     * Records a loss with the same read-then-update pattern as a win. It counts a match and a
     * loss, spends one daily chance and uses a 2000 ms delay instead of 3000.
     */
    fun showLoseResult(activity: Activity,onGameReady: () -> Unit,cvMsg: CardView, tvMsg: AppCompatTextView, laLoading: LottieAnimationView, onShowAd: () -> Unit){
        showLosePanel(cvMsg,tvMsg,activity,laLoading)
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if(user!=null){
            // The streak resets as soon as a signed-in loss happens, even if the Firestore write
            // later fails. Signed-out losses leave it unchanged.
            Preferences(activity).putInt("continuousWins",1)
            val fireStore = FirebaseFirestore.getInstance().collection("all_users")
            val userDocument = fireStore.document(user.uid)
            userDocument.get()
                .addOnCompleteListener { task ->
                    if(task.exception == null){
                        val ds = task.result
                        val currentChances = ds!!.getLong("daily_chances")
                        val currentMatchesPlayed = ds.getLong("matches_played")
                        val currentLifeTimePlayed = ds.getLong("lifetime_played")
                        val currentLossesMatch = ds.getLong("losses_match")
                        val currentLifetimeLossesMatch = ds.getLong("lifetime_losses_match")

                        val map = mapOf(
                            Pair("last_played",FieldValue.serverTimestamp()),
                            Pair("matches_played",currentMatchesPlayed!! + 1),
                            Pair("lifetime_played",currentLifeTimePlayed!! + 1),
                            Pair("daily_chances",currentChances!! - 1),
                            Pair("losses_match",currentLossesMatch!! + 1),
                            Pair("lifetime_losses_match",currentLifetimeLossesMatch!! + 1))

                        // onShowAd runs before the delay, so any ad starts while the lose panel is
                        // still visible.
                        userDocument.update(map).addOnCompleteListener { updateTask ->
                            if(updateTask.isSuccessful) {
                                onShowAd()
                                Handler().postDelayed({
                                    onGameReady()
                                    hideResult(cvMsg,tvMsg,activity,laLoading)},2000)
                            }else {
                                hideResult(cvMsg,tvMsg,activity,laLoading)
                                val message = activity.getString(R.string.went_wrong) + "\n" + "Code- 111"
                                GameDialogs.showErrorDialog(activity,message,onGameReady)
                            }
                        }
                    }else{
                        hideResult(cvMsg,tvMsg,activity,laLoading)
                        val message = activity.getString(R.string.went_wrong)
                        GameDialogs.showErrorDialog(activity,message,onGameReady)
                    }
                }
        }else{
            Handler().postDelayed({
                hideResult(cvMsg,tvMsg,activity,laLoading)
                onGameReady()
            },2000)
        }
    }

    /**
     * Reads both preferences again on every call, so each call returns the same value until
     * continuousWins changes. This object only stores 1 to 3 in that key, so the reward ranges
     * from one to three times winning_points.
     */
    private fun computeWinPoints(activity: Activity): Int{
        return Preferences(activity).getInt("winning_points") * Preferences(activity).getInt("continuousWins")
    }

    /**
     * Caps the streak at 3: 1 becomes 2, 2 becomes 3, and 3 stays 3. The else branch writes back
     * the value already stored.
     */
    private fun incrementContinuousWins(activity: Activity){
        if(Preferences(activity).getInt("continuousWins") < 3)
        {
            Preferences(activity).putInt("continuousWins",Preferences(activity).getInt("continuousWins") + 1)
        }else Preferences(activity).putInt("continuousWins",Preferences(activity).getInt("continuousWins"))
    }
    /**
     * Builds the message as congratulation, the point total, points_small and end. The total is
     * enlarged 1.5 times and coloured red.
     */
    private fun buildWinMessage(activity: Activity): SpannableString {
        val msg = activity.getString(R.string.congratulation) + " " + computeWinPoints(activity).toString() + " " + activity.getString(R.string.points_small) + activity.getString(R.string.end)
        val sp = SpannableString(msg)
        // indexOf finds the first match, so the span lands on the first place the digits occur in
        // the whole message.
        val index = msg.indexOf(computeWinPoints(activity).toString())
        sp.setSpan(RelativeSizeSpan(1.5f),index,index + computeWinPoints(activity).toString().length, 0)
        sp.setSpan(ForegroundColorSpan(Color.parseColor("#d50000")),index,index + computeWinPoints(activity).toString().length, 0)
        return sp
    }

    /**
     * Plays sound 1 and loops one of four confetti animations picked at random. The point total is
     * shown only to signed-in users; others get a fixed message. The loading animation keeps
     * looping until hideWinPanel or hideResult cancels or hides it.
     */
    private fun showWinPanel(cvMsg: CardView, tvMsg: AppCompatTextView, confetti: LottieAnimationView, activity: Activity,laLoading: LottieAnimationView){
        SoundManager.playSound(activity,1)
        val confettiAnimations = arrayOf(
            R.raw.won_first,
            R.raw.won_second,
            R.raw.won_third,
            R.raw.won_forth
        )
        confetti.setAnimation(confettiAnimations[Random().nextInt(confettiAnimations.size)])
        confetti.loop(true)
        confetti.setVisibility(View.VISIBLE)
        confetti.playAnimation()
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if(user!=null){
            tvMsg.setText(buildWinMessage(activity))
        }else{
            tvMsg.text = activity.getString(R.string.won_msg_no_signing_in)
        }
        cvMsg.visibility = View.VISIBLE
        laLoading.visibility = View.VISIBLE
        laLoading.loop(true)
        laLoading.playAnimation()
    }

    /**
     * Undoes showWinPanel: it hides both animations and the card and clears the text, so the next
     * result starts from a blank panel.
     */
    private fun hideWinPanel(cvMsg: CardView, tvMsg: AppCompatTextView, confetti: LottieAnimationView, activity: Activity,laLoading: LottieAnimationView){
        confetti.setVisibility(View.GONE)
        confetti.cancelAnimation()
        cvMsg.setVisibility(View.GONE)
        tvMsg.text = ""
        laLoading.setVisibility(View.GONE)
        laLoading.cancelAnimation()
    }
    /**
     * Picks a random lose message from an "@"-separated list stored in preferences. A "language"
     * value of "en" selects the English list; any other value selects the "_hi" list.
     */
    private fun showLosePanel(cvMsg: CardView, tvMsg: AppCompatTextView, activity: Activity,laLoading: LottieAnimationView){
        SoundManager.playSound(activity,2)
        var arrayList: List<String>
        if(TextUtils.equals(Preferences(activity).getString("language"), "en")){
            // Splitting an empty string still gives a list with one empty element, so nextInt
            // below never receives zero.
            arrayList = Preferences(activity).getString("lose_msgs_en").split("@")
        }else {
            arrayList = Preferences(activity).getString("lose_msgs_hi").split("@")
        }
        // The text colour comes from the "color" preference; Color.parseColor throws
        // IllegalArgumentException if that string cannot be parsed.
        tvMsg.setTextColor(Color.parseColor(Preferences(activity).getString("color")))
        tvMsg.setText(arrayList[Random().nextInt(arrayList.size)])
        cvMsg.setVisibility(View.VISIBLE);
        laLoading.visibility = View.VISIBLE
        laLoading.loop(true)
        laLoading.playAnimation()
    }
    /**
     * Clears and hides the lose panel and its loading animation; both result flows use it on their
     * failure paths.
     */
    private fun hideResult(cvMsg: CardView, tvMsg: AppCompatTextView, activity: Activity,laLoading: LottieAnimationView){
        tvMsg.text = ""
        cvMsg.setVisibility(View.GONE);
        laLoading.setVisibility(View.GONE)
        laLoading.playAnimation()
    }

    /**
     * Shows a centred popup with the chances message. After 200 ms the text flips in over 1200 ms.
     * The OK button closes the popup and then asks RateDialog whether to show a rating prompt.
     */
    private fun showChancesDialog(activity: Activity){
        val dialog = PopupHelper(activity,R.layout.chances_updated_ui)
        dialog.setup(false)
        dialog.show(Gravity.CENTER)
        val popupView = dialog.view
        val tvChances = popupView.findViewById<AppCompatTextView>(R.id.tv_chances_ui)
        tvChances.setText(buildChancesMessage(activity))
        // The 200 ms delay lets the popup appear before the text animation starts.
        Handler().postDelayed({
            YoYo.with(Techniques.FlipInX)
                .duration(1200)
                .repeat(0)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .playOn(popupView.findViewById<AppCompatTextView>(R.id.tv_chances_ui))
        },200)

        val cb = popupView.findViewById<CircleButton>(R.id.cb_ok)
        cb.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            RateDialog.checkAndShowRate(activity)
        })
    }

    /**
     * Builds a four-line message: congratulations, the "you have got" text, the reward count and
     * the "more chance" text. With a reward of 5, the "5" is enlarged 1.1 times and coloured, and
     * the congratulations text is enlarged 1.3 times.
     */
    private fun buildChancesMessage(activity: Activity): SpannableString{
        val message = activity.getString(R.string.congratulations) + " " + "\n" + activity.getString(R.string.ypu_have_got) + " " + "\n" + Preferences(activity).getInt("reward_video_chances") + "\n" + activity.getString(R.string.more) + " " + activity.getString(R.string.chance_small) + activity.getString(R.string.full_stop)
        val sp = SpannableString(message)
        // The span covers the first occurrence of the count's digits; an earlier string containing
        // the same digits would move it there.
        val index = message.indexOf(Preferences(activity).getInt("reward_video_chances").toString())
        val congratsIndex = message.indexOf(activity.getString(R.string.congratulations))
        sp.setSpan(RelativeSizeSpan(1.1f),index,index + Preferences(activity).getInt("reward_video_chances").toString().length, 0)
        sp.setSpan(RelativeSizeSpan(1.3f),congratsIndex,congratsIndex + activity.getString(R.string.congratulations).length, 0)
        sp.setSpan(ForegroundColorSpan(Color.parseColor("#FFD9275A")),index,index + Preferences(activity).getInt("reward_video_chances").toString().length, 0)
        return sp
    }

}
