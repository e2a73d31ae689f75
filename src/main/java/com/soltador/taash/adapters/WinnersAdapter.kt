/*
 * A RecyclerView adapter lists contest winners with rank, name, picture, points and prize, and
 * gives the signed-in user's own row a prize status badge. Tapping that badge while its status is
 * 0 opens a popup that shows the user's phone number with a clickable change link. Confirming the
 * popup commits one Firestore batch that writes the user's lifetime totals and sets the winner
 * entry's prize_status to 1, then marks the local item as 1 and refreshes the list. Binding stores
 * the user's row index in a static field, and the claim reads it back to get the prize amount.
 */
package com.soltador.taash.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.jaychang.st.SimpleText
import com.soltador.taash.R
import com.soltador.taash.activities.PhoneVerification
import com.soltador.taash.model.WinnersPojo
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.TextFormatter
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.confrim_mobile_number.view.*
import kotlinx.android.synthetic.main.model_winners.view.*

class WinnersAdapter(private val winners: ArrayList<WinnersPojo>, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // selectedPosition is static, so every adapter instance shares it. bindWinner sets it for the
    // row matching the signed-in uid, and the confirm handler reads it for the prize. If no row
    // matches, it keeps its previous value, which starts at 0.
    companion object {
        private var selectedPosition = 0
        fun setSelectedPosition(pos: Int) {
            selectedPosition = pos
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemView(parent, viewType)
    }

    // The cast holds because createItemView is the only place holders are made.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as WinnerViewHolder, position)
    }

    fun bindItem(holder: WinnerViewHolder, position: Int) {
        holder.bindWinner(winners[position])
    }

    fun createItemView(parent: ViewGroup, viewType: Int): WinnerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_winners, parent, false)
        return WinnerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return winners.size
    }

    inner class WinnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bindWinner(winner: WinnersPojo) {
            itemView.rank.setPrimaryText(winner.rank.toString())
            itemView.tv_name_top_rank.text = TextFormatter.toTitleCase(winner.name)
            Picasso.with(context).load(winner.pic).into(itemView.iv_pic_top_rank)
            // Color.parseColor throws IllegalArgumentException if the stored "color" string cannot
            // be parsed, so a bad preference stops the bind here.
            itemView.iv_pic_top_rank.borderColor = Color.parseColor(Preferences(context).getString("color"))
            itemView.tv_points.text = winner.points.toString()
            itemView.tv_prize.text = winner.prize.toString()
            itemView.rank.setTriangleBackgroundColor(ContextCompat.getColor(context, R.color.black_fade))

            // With no signed-in user this block is skipped, and the badge visibility is left as it
            // is.
            if (FirebaseAuth.getInstance().currentUser != null) {
                // Only a row whose uid equals the signed-in uid shows the badge. All other rows
                // hide it.
                if (TextUtils.equals(FirebaseAuth.getInstance().currentUser!!.uid, winners[adapterPosition].uid)) {
                    itemView.cv_prize_status.visibility = View.VISIBLE
                    setSelectedPosition(adapterPosition)
                    // Status picks the badge: 0 shows claim in the theme color with an animation,
                    // 1 shows processing, 2 shows claimed in green, and any other value hides it.
                    // For example, a row with status 1 shows processing and its tap does nothing.
                    if (winners[adapterPosition].status.toInt() == 0) {
                        itemView.cv_prize_status.setCardBackgroundColor(Color.parseColor(Preferences(context).getString("color")))
                        itemView.tv_prize_status.text = context.getString(R.string.claim)
                        animateView(itemView.cv_prize_status)
                    } else if (winners[adapterPosition].status.toInt() == 1) {
                        itemView.cv_prize_status.setCardBackgroundColor(ContextCompat.getColor(context, R.color.second))
                        itemView.tv_prize_status.text = context.getString(R.string.processing)
                    } else if (winners[adapterPosition].status.toInt() == 2) {
                        itemView.cv_prize_status.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green))
                        itemView.tv_prize_status.text = context.getString(R.string.claimed)
                    } else {
                        itemView.cv_prize_status.visibility = View.GONE
                    }
                } else {
                    itemView.cv_prize_status.visibility = View.GONE
                }
            }

            itemView.tv_prize_status.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
            // The listener is set on every row, but it acts only while the item's status is 0.
            itemView.tv_prize_status.setOnClickListener {
                if (winners[adapterPosition].status.toInt() == 0) {
                    showChangeDialog(adapterPosition)
                }
            }
        }
    }

    // position is the tapped row and is used to update local status. The prize added to
    // lifetime_earned comes from selectedPosition instead.
    private fun showChangeDialog(position: Int) {
        val popup = PopupHelper(context as Activity, R.layout.confrim_mobile_number)
        popup.setup(false)
        popup.show(Gravity.CENTER)
        val layout = popup.view
        layout.pb_cmn.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        layout.ll_top.setBackgroundColor(Color.parseColor(Preferences(context).getString("color")))
        layout.rl_confirm.setBackgroundColor(Color.parseColor(Preferences(context).getString("color")))
        // Builds text such as the phone number followed by the change word and the remaining
        // chances in brackets, for example "(2)". The !! requires a signed-in user.
        val mobileNumber = (FirebaseAuth.getInstance().currentUser!!.phoneNumber) + " " + context.getString(R.string.change) + " (" + Preferences(context).getInt("mobile_number_update_chances") + ")"
        applyClickableChangeText(mobileNumber, layout.tv_mobile_number_cmn, popup)
        layout.tv_confirm.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        layout.iv_close.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        layout.iv_close.setOnClickListener(DismissClickListener(popup))

        // Without a network the user only gets a toast. With one, the button is swapped for the
        // progress bar until the commit completes.
        layout.tv_confirm.setOnClickListener {
            if (NetworkChecker.isNetworkAvailable(context)) {
                layout.tv_confirm.visibility = View.GONE
                layout.pb_cmn.visibility = View.VISIBLE

                // The values written are absolute numbers taken from cached preferences, not
                // server-side increments. For example, lifetime_contest_won 4 writes 5, and
                // lifetime_earned 100 with a prize of 50 writes 150.
                val increment = mapOf("lifetime_contest_won" to Preferences(context).getInt("lifetime_contest_won") + 1,
                        "lifetime_earned" to Preferences(context).getInt("lifetime_earned") + winners[selectedPosition].prize.toInt())

                // prize_status 1 is the same value the badge shows as processing.
                val data = mapOf("mobile_number" to FirebaseAuth.getInstance().currentUser!!.phoneNumber, "prize_status" to 1)
                val userRef = FirebaseFirestore.getInstance().collection("all_users").document(FirebaseAuth.getInstance().currentUser!!.uid)
                val winnerRef = FirebaseFirestore.getInstance().collection("winners").document("recent_winners").collection("data").document(FirebaseAuth.getInstance().currentUser!!.uid)

                // Update the user's lifetime stats and the claim entry together
                val batch = FirebaseFirestore.getInstance().batch()
                batch.update(userRef, increment)
                batch.update(winnerRef, data)
                // A batch applies both updates or neither, so lifetime stats and the claim entry
                // cannot diverge through a partial write.
                batch.commit().addOnCompleteListener { task ->
                    layout.pb_cmn.visibility = View.GONE
                    if (task.isSuccessful) {
                        // Setting status 1 locally and refreshing turns the badge to processing
                        // without reloading from Firestore.
                        winners[position].status = 1
                        notifyDataSetChanged()
                        popup.dismiss()
                    } else {
                        // On failure the confirm button returns so the user can retry, and a toast
                        // reports the error.
                        layout.tv_confirm.visibility = View.VISIBLE
                        layout.pb_cmn.visibility = View.GONE
                        Toaster.showShortToast(context, context.getString(R.string.went_wrong) + "\nCode- 107", 3)
                    }
                }
            } else {
                Toaster.showShortToast(context, context.getString(R.string.check_internet), 0)
            }
        }
    }

    // context must be an Activity, because it is cast to one for the slide transition. The
    // fromAdapter extra is passed to PhoneVerification.
    private fun launchPhoneVerification() {
        val intent = Intent(context, PhoneVerification::class.java)
        intent.putExtra("fromAdapter", true)
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    fun animateView(view: View) {
        // Handler() binds to the calling thread's looper, which is the main thread when called
        // from binding. The runnable runs after 100 ms.
        Handler().postDelayed(TadaRunnable(view), 100)
    }

    private class TadaRunnable(private val view: View) : Runnable {
        override fun run() {
            // Adding the 500 ms YoYo delay, the one-second tada starts about 600 ms after binding
            // and plays once.
            YoYo.with(Techniques.Tada).duration(1000).delay(500).repeat(0).playOn(view)
        }
    }

    private class DismissClickListener(private val popup: PopupHelper) : View.OnClickListener {
        override fun onClick(view: View?) {
            popup.dismiss()
        }
    }

    // Only the first occurrence of the change string inside the text becomes blue and clickable.
    private fun applyClickableChangeText(mobileNumber: String, tv: TextView, popupHelper: PopupHelper) {
        tv.text = SimpleText.from(mobileNumber).first(context.getString(R.string.change)).textColor(R.color.blue).onClick(tv) { _, _, _ ->
            if (Preferences(context).getInt("mobile_number_update_chances") > 0) {
                launchPhoneVerification()
                popupHelper.dismiss()
            } else {
                Toaster.showLongToast(context, context.getString(R.string.can_not_update_mobile_number), 3)
            }
        }
    }

}
