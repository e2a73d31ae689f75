/*
 * Shows a list of avatar image URLs and lets the user pick one as their profile picture. The entry
 * equal to currentAvatar gets a visible marker overlay. Tapping an entry plays a sound and checks
 * the connection, then updates the Firebase Auth photo. Only if that succeeds does it write the
 * same URL to the user's "all_users" Firestore document. A loading animation in the host view
 * stays visible until either step finishes, and full success closes the popup and runs the
 * callback.
 */
package com.soltador.taash.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.soltador.taash.R
import com.soltador.taash.activities.GameMenuActivity
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster
import com.squareup.picasso.Picasso
import java.util.ArrayList

/**
 * data holds image URLs, one per item. view must contain R.id.la_avatar. dialog is dismissed and
 * onAvatarUpdated runs only after both remote updates succeed.
 */
class AvatarAdapter(
    private val data: ArrayList<String>,
    private val context: Context,
    val currentAvatar: String, val view: View,
    private val dialog: PopupHelper,
    val onAvatarUpdated: () -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateItemView(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because inflateItemView is the only source of holders and always returns
        // an AvatarViewHolder.
        bindItem(holder as AvatarViewHolder, position)
    }

    fun bindItem(holder: AvatarViewHolder, position: Int) {
        holder.bind(data[position])
    }

    fun inflateItemView(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.model_avatar, parent, false)
        v.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        val tvAvatarNow = v.findViewById<AppCompatTextView>(R.id.tv_avatar_now)
        val pref = Preferences(context)
        // The "color" preference must be a string Color.parseColor accepts, such as "#FF5722", or
        // parseColor throws IllegalArgumentException.
        tvAvatarNow.setBackgroundColor(Color.parseColor(pref.getString("color")))

        return AvatarViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(avatar: String) {
            val picasso = Picasso.with(context)
            picasso.load(avatar).into(itemView.findViewById<AppCompatImageView>(R.id.iv_avatar))
            // Holders are recycled, so both branches set the overlay's visibility; a holder that
            // showed the marker must hide it when rebound. The match is exact string equality on
            // the URL.
            if (TextUtils.equals(currentAvatar, avatar)) {
                itemView.findViewById<FrameLayout>(R.id.fl_avatar).visibility = View.VISIBLE

            } else if (!TextUtils.equals(currentAvatar, avatar)) {
                itemView.findViewById<FrameLayout>(R.id.fl_avatar).visibility = View.GONE

            }
            // adapterPosition is read when the tap happens, not when the item was bound, so the
            // upload uses the item's current position.
            itemView.setOnClickListener {
                SoundManager.playSound(context, 0)
                if (NetworkChecker.isConnected(context)) {
                    uploadAvatar(adapterPosition)
                } else {
                    Toaster.showShortToast(context, context.getString(R.string.check_internet), 0)
                }
            }
        }
    }

    // Sets the chosen avatar as the profile photo, then stores it in the user's Firestore document
    private fun uploadAvatar(position: Int) {
        val profileUpdate = UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse(data[position])).build()
        val loadingAnimation = view.findViewById<LottieAnimationView>(R.id.la_avatar)
        loadingAnimation.visibility = View.VISIBLE
        // The Firestore write is nested in this listener, so it starts only after the Auth profile
        // update completes successfully. currentUser!! throws if no user is signed in.
        FirebaseAuth.getInstance().currentUser!!.updateProfile(profileUpdate).addOnCompleteListener {
            if (it.isSuccessful) {
                FirebaseFirestore.getInstance().collection("all_users").document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update(mapOf("photo" to data[position]))
                    .addOnCompleteListener { updateTask ->
                        view.findViewById<LottieAnimationView>(R.id.la_avatar).visibility = View.GONE
                        // The animation is hidden before the result is checked, so it disappears
                        // on both success and failure of the Firestore write.
                        if (updateTask.isSuccessful) {
                            dialog.dismiss()
                            // The refresh flag is set before onAvatarUpdated runs, so the callback
                            // already sees it set.
                            GameMenuActivity.setProfileRefresh(true)
                            Toaster.showShortToast(context, context.getString(R.string.avatar_updated), 1)
                            onAvatarUpdated()
                        } else {
                            Toaster.showShortToast(context, context.getString(R.string.went_wrong), 3)
                        }
                    }
            } else {
                // When the Auth update fails, the Firestore step never runs, so this branch must
                // hide the animation itself.
                view.findViewById<LottieAnimationView>(R.id.la_avatar).visibility = View.GONE
                Toaster.showShortToast(context, context.getString(R.string.went_wrong), 3)
            }
        }
    }
}
