/*
 * Shows one winner's card from a string list packed by newInstance, and lets that winner, when
 * signed in, claim a prize. newInstance flattens a WinnersPojo into eight strings under the "data"
 * argument, and onCreateView unpacks them by index, fills the card and stores uid, status and
 * amount in fields. updatePrizeStatusView shows a status card only to the matching user. Tapping
 * it at status 0 opens a confirmation popup whose confirm button commits one Firestore batch and
 * then restarts the hosting activity. The popup's change link can instead send the user to phone
 * verification.
 */
package com.soltador.taash.winners

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.jaychang.st.OnTextClickListener
import com.jaychang.st.Range
import com.jaychang.st.SimpleText
import com.soltador.taash.R
import com.soltador.taash.activities.PhoneVerification
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.TextFormatter
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster
import com.soltador.taash.model.WinnersPojo
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class TopThreeWinnersFragment : Fragment() {


    /**
     * Set in onCreateView, so every helper here must run only after the view is created or it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var thisView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        thisView = inflater.inflate(R.layout.top_three_winners_layout, container, false)


        assert(arguments != null)
        // The fragment must be built through newInstance, because the list needs all eight entries
        // and indices 6 and 7 must parse as integers or toInt throws NumberFormatException.
        val data = arguments!!.getStringArrayList("data")!!


        val vView = thisView.findViewById<View>(R.id.view_vertical)
        // The stored "color" preference is parsed separately for each view and must be a string
        // parseColor accepts, such as "#FF5722", or it throws IllegalArgumentException.
        vView.setBackgroundColor(Color.parseColor(Preferences(thisView.context).getString("color")))
        val cvRank = thisView.findViewById<CardView>(R.id.cv_rank)
        cvRank.setCardBackgroundColor(Color.parseColor(Preferences(thisView.context).getString("color")))
        val tvName = thisView.findViewById<AppCompatTextView>(R.id.tv_name)
        tvName.setTextColor(Color.parseColor(Preferences(thisView.context).getString("color")))
        thisView.findViewById<AppCompatTextView>(R.id.tv_name).text =
                TextFormatter.toTitleCase(data[0])
        thisView.findViewById<AppCompatTextView>(R.id.tv_rank).text = data[1]
        Picasso.with(context)
                .load(data[2])
                .placeholder(R.drawable.deck_card)
                .into(thisView.findViewById<CircleImageView>(R.id.iv_winner))
        thisView.findViewById<AppCompatTextView>(R.id.tv_prize).text = data[3]
        thisView.findViewById<AppCompatTextView>(R.id.tv_points).text = data[4]
        winnerUid = data[5]
        prizeStatus = data[6].toInt()
        prizeAmount = data[7].toInt()

        // Runs after the fields are set, because it branches on winnerUid and prizeStatus.
        updatePrizeStatusView()
        thisView.findViewById<AppCompatTextView>(R.id.tv_prize_status)
                .setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(thisView.context))
        // The status is checked again on each tap, so at status 1 or 2 the tap does nothing.
        thisView.findViewById<AppCompatTextView>(R.id.tv_prize_status).setOnClickListener {
            if (prizeStatus == 0) showConfirmDialog(thisView.context)
        }

        return thisView
    }

    private fun playTadaAnimation(view: View) {
        // The handler posts to the main looper when created on the UI thread. The 100 ms post plus
        // the animation's 500 ms delay starts the bounce about 600 ms later.
        val handler = Handler()
        handler.postDelayed(TadaAnimationRunnable(view), 100)
    }

    /**
     * These defaults hold only until onCreateView overwrites them. A status of 4 matches no case
     * in updatePrizeStatusView and would hide the status card.
     */
    private var winnerUid = ""
    private var prizeStatus = 4
    private var prizeAmount = 0


    private fun showConfirmDialog(context: Context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        val popupHelper = PopupHelper(context as Activity, R.layout.confrim_mobile_number)
        popupHelper.setup(false)
        popupHelper.show(Gravity.CENTER)
        val view = popupHelper.view

        view.findViewById<ProgressBar>(R.id.pb_cmn)
                .indeterminateDrawable
                .setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        view.findViewById<LinearLayout>(R.id.ll_top)
                .setBackgroundColor(Color.parseColor(Preferences(context).getString("color")))
        view.findViewById<RelativeLayout>(R.id.rl_confirm)
                .setBackgroundColor(Color.parseColor(Preferences(context).getString("color")))

        // Builds the phone number, a space, the change label and the remaining change count in
        // parentheses. With two chances left it reads "<number> <change label> (2)".
        val change = StringBuilder()
                .append(FirebaseAuth.getInstance().currentUser!!.phoneNumber)
                .append(' ')
                .append(context.getString(R.string.change))
                .append(" (")
                .append(Preferences(context).getInt("mobile_number_update_chances"))
                .append(")")
                .toString()
        setupChangeLink(change, view.findViewById<TextView>(R.id.tv_mobile_number_cmn), popupHelper, thisView.context)
        view.findViewById<AppCompatTextView>(R.id.tv_confirm)
                .setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        view.findViewById<AppCompatImageView>(R.id.iv_close)
                .setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        view.findViewById<AppCompatImageView>(R.id.iv_close)
                .setOnClickListener(DismissDialogClickListener(popupHelper))
        // The popup stays open during the write, and updateWinnerRecords closes it only on
        // success.
        view.findViewById<AppCompatTextView>(R.id.tv_confirm).setOnClickListener {
            updateWinnerRecords(popupHelper, view, thisView.context)
        }
    }

    private fun updateWinnerRecords(popupHelper: PopupHelper, itemView: View, context: Context) {
        // When offline, only a toast appears, so the popup, the fields and the server records stay
        // unchanged.
        if (NetworkChecker.isNetworkAvailable(context)) {
            // Hiding confirm while the spinner shows stops a second tap from starting another
            // batch before the first finishes.
            itemView.findViewById<AppCompatTextView>(R.id.tv_confirm).visibility = View.GONE
            itemView.findViewById<ProgressBar>(R.id.pb_cmn).visibility = View.VISIBLE

            // Totals come from local preferences, not the server. With 2 wins, 500 earned and a
            // prizeAmount of 100, the batch writes 3 and 600.
            val userData = mapOf(Pair("lifetime_contest_won", Preferences(context).getInt("lifetime_contest_won") + 1),
                    Pair("lifetime_earned", Preferences(context).getInt("lifetime_earned") + prizeAmount)
            )
            // Setting prize_status to 1 moves the record from claimable to processing, the state
            // updatePrizeStatusView shows after the restart.
            val recentWinnerData = mapOf(
                    Pair("mobile_number", FirebaseAuth.getInstance().currentUser!!.phoneNumber),
                    Pair("prize_status", 1)
            )


            // Both documents are keyed by the signed-in user's uid rather than winnerUid, and
            // currentUser!! throws if no one is signed in.
            val allUsersRef = FirebaseFirestore.getInstance()
                    .collection("all_users")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
            val recentWinnersRef = FirebaseFirestore.getInstance()
                    .collection("winners")
                    .document("recent_winners")
                    .collection("data")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)

            // The two updates commit together or not at all. An update on a document that does not
            // exist fails the whole batch.
            FirebaseFirestore.getInstance().batch()
                    .also {
                        it.update(allUsersRef, userData)
                        it.update(recentWinnersRef, recentWinnerData)
                    }
                    .commit()
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        // Firestore delivers this callback on the main thread, so the views can be
                        // changed here directly.
                        override fun onComplete(task: Task<Void>) {
                            itemView.findViewById<ProgressBar>(R.id.pb_cmn).visibility = View.GONE
                            if (task.isSuccessful) {
                                popupHelper.dismiss()
                                // Restart the hosting activity with its original intent
                                val activity = thisView.context as Activity
                                // The intent is read before finish(), and startActivity goes
                                // through the fragment, so the fragment must still be attached
                                // when the batch completes.
                                val intent = activity.intent
                                activity.finish()
                                startActivity(intent)
                            } else {
                                // Restoring the button lets the user retry with the same popup,
                                // while the fields and preferences stay unchanged.
                                itemView.findViewById<AppCompatTextView>(R.id.tv_confirm).visibility = View.VISIBLE
                                itemView.findViewById<ProgressBar>(R.id.pb_cmn).visibility = View.GONE
                                Toaster.showShortToast(context, context.getString(R.string.went_wrong) + "\nCode- 107", 3)
                            }
                        }
                    })

        } else {
            Toaster.showShortToast(context, context.getString(R.string.check_internet), 0)
        }
    }

    private fun setupChangeLink(change: String, textView: TextView, popupHelper: PopupHelper, context: Context) {
        // Only the first occurrence of the change label becomes blue and clickable. textColor
        // takes a color resource id, not a color value.
        textView.text = SimpleText.from(change)
                .first(context.getString(R.string.change))
                .textColor(R.color.blue)
                .onClick(textView, object : OnTextClickListener {
                    override fun onClicked(text: CharSequence?, textPattern: Range?,
                                   matchingSpanText: Any?) {
                        // The count is read again at click time, so the number shown in the text
                        // can be out of date. A count of zero or less only shows a toast.
                        if (Preferences(context).getInt("mobile_number_update_chances") > 0) {
                            launchPhoneVerification()
                            popupHelper.dismiss()
                        } else {
                            Toaster.showLongToast(context,
                                    context.getString(R.string.can_not_update_mobile_number),
                                    3)
                        }
                    }
                })
    }


    /**
     * Starts phone verification with "fromAdapter" set to true, then applies a slide-in-from-right
     * transition to the hosting activity.
     */
    private fun launchPhoneVerification() {
        val context = thisView.context
        val intent = Intent(context, PhoneVerification::class.java)
        intent.putExtra("fromAdapter", true)
        thisView.context.startActivity(intent)
        (thisView.context as Activity).overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }


    private fun updatePrizeStatusView() {
        if (FirebaseAuth.getInstance().currentUser != null)
            // TextUtils.equals tolerates null. The empty default winnerUid cannot match a
            // signed-in uid, so the card stays hidden until real data arrives.
            if (TextUtils.equals(FirebaseAuth.getInstance().currentUser!!.uid, winnerUid)) {
                thisView.findViewById<CardView>(R.id.cv_prize_status).visibility = View.VISIBLE
                // 0: claimable, 1: processing, 2: claimed; any other value hides the status card
                when (prizeStatus) {
                    // Only a claimable prize uses the theme color and plays the attention
                    // animation.
                    0 -> {
                        thisView.findViewById<CardView>(R.id.cv_prize_status)
                                .setCardBackgroundColor(Color.parseColor(Preferences(thisView.context).getString("color")))
                        thisView.findViewById<AppCompatTextView>(R.id.tv_prize_status)
                                .text = thisView.context.getString(R.string.claim)
                        playTadaAnimation(thisView.findViewById<CardView>(R.id.cv_prize_status))
                    }
                    1 -> {
                        thisView.findViewById<CardView>(R.id.cv_prize_status)
                                .setCardBackgroundColor(ContextCompat.getColor(thisView.context, R.color.second))
                        thisView.findViewById<AppCompatTextView>(R.id.tv_prize_status)
                                .text = thisView.context.getString(R.string.processing)
                    }
                    2 -> {
                        thisView.findViewById<CardView>(R.id.cv_prize_status)
                                .setCardBackgroundColor(ContextCompat.getColor(thisView.context, R.color.green))
                        thisView.findViewById<AppCompatTextView>(R.id.tv_prize_status)
                                .text = thisView.context.getString(R.string.claimed)
                    }

                    else -> {
                        // Any status outside 0 to 2 hides the card that was just made visible.
                        thisView.findViewById<CardView>(R.id.cv_prize_status).visibility = View.GONE
                    }
                }
            } else thisView.findViewById<CardView>(R.id.cv_prize_status).visibility = View.GONE
    }


    companion object {

        /**
         * Stores one WinnersPojo as a string list of name, rank, picture, prize, points, uid,
         * status and prize. All values are turned into text because the bundle holds strings only.
         */
        fun newInstance(winners: WinnersPojo): TopThreeWinnersFragment {
            val myFragment = TopThreeWinnersFragment()
            val args = Bundle()
            // Order must match the indices read in onCreateView
            val winnerArrayList = ArrayList<String>()
            winnerArrayList.add(winners.name)
            winnerArrayList.add(winners.rank.toString())
            winnerArrayList.add(winners.pic)
            winnerArrayList.add(winners.prize.toString())
            winnerArrayList.add(winners.points.toString())
            winnerArrayList.add(winners.uid)
            winnerArrayList.add(winners.status.toString())
            // Index 7 repeats prize so onCreateView can parse it with toInt into prizeAmount,
            // while index 3 is shown as text. The prize must therefore format as a plain integer.
            winnerArrayList.add(winners.prize.toString())
            args.putStringArrayList("data", winnerArrayList)
            myFragment.arguments = args
            return myFragment
        }
    }
}
