/*
 * Fills a popup list with card suit choices and applies the one the user taps. Each row shows the
 * item's name and picture, tints its text with the color saved under "color", and shows a check
 * view when the item's id equals the value saved under "cardSuitsType". A tap writes that id to
 * the same key, closes the dialog passed in, plays a sound and then refreshes the image and title
 * views handed to the constructor, which sit outside the list. The saved preference is the only
 * state that binding, clicking and showCurrentSuit share.
 */
package com.soltador.taash.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.soltador.taash.R
import com.soltador.taash.model.CardSuitsPojo
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.ThemeAttrs

/**
 * Adapter for choosing the card suits type.
 */
class CardSuitsAdapter(
    private val items: ArrayList<CardSuitsPojo>,
    private val context: Context,
    private val dialog: PopupHelper,
    private val cardSuitsImage: ImageView,
    private val cardSuitsTitle: TextView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.model_card_suits_type, parent, false)
        val layCardBack = view.findViewById<RelativeLayout>(R.id.rl_card_suits_type)
        // The background is set once per created row, not on each bind, to the resource id that
        // ThemeAttrs resolves from the adapter's context.
        layCardBack.setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(context))
        return CardSuitsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only CardSuitsViewHolder.
        val typedHolder = holder as CardSuitsViewHolder
        typedHolder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * ViewHolder for card suit selection.
     */
    inner class CardSuitsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Binds card suit data.
         */
        @SuppressLint("SetTextI18n")
        fun bind(cardSuits: CardSuitsPojo) {
            val preferences = Preferences(context)
            val color = preferences.getString("color")
            
            val tvCardSuitsType = itemView.findViewById<AppCompatTextView>(R.id.tv_card_suits_type)
            // Color.parseColor throws IllegalArgumentException for a string it does not recognise,
            // such as anything other than a form like "#RRGGBB", so the "color" preference must
            // hold a valid color string.
            tvCardSuitsType.setTextColor(Color.parseColor(color))
            
            // This uses the same view id as the lookup above, so the color and the name end up on
            // one text view.
            val tvCardName = itemView.findViewById<AppCompatTextView>(R.id.tv_card_suits_type)
            tvCardName.text = cardSuits.name

            val ivDeckSuitsType = itemView.findViewById<AppCompatImageView>(R.id.iv_deck_card_suits_type)
            ivDeckSuitsType.setImageResource(cardSuits.pic)

            // Check if current item is selected
            if (TextUtils.equals(
                    Preferences(context).getString("cardSuitsType"),
                    items[adapterPosition].id
                )
            ) {
                val ivNowSelected = itemView.findViewById<AppCompatImageView>(R.id.iv_now_selected)
                ivNowSelected.visibility = View.VISIBLE
            } else {
                // Both branches set visibility because rows are recycled, and a holder that once
                // showed the check would otherwise keep it; INVISIBLE keeps the check's space so
                // row contents stay aligned.
                val ivNowSelected = itemView.findViewById<AppCompatImageView>(R.id.iv_now_selected)
                ivNowSelected.visibility = View.INVISIBLE
            }

            val layCardsSuits = itemView.findViewById<RelativeLayout>(R.id.rl_card_suits_type)
            layCardsSuits.setOnClickListener {
                // The write must come before showCurrentSuit, which reads this key back to pick
                // the image and title.
                Preferences(context).putString("cardSuitsType", items[adapterPosition].id)
                dialog.dismiss()
                SoundManager.playSound(context, 0)
                showCurrentSuit()
            }
        }

    }

    /**
     * Shows the currently selected card suit.
     */
    private fun showCurrentSuit() {
        val preferences = Preferences(context)
        // The match is exact and case-sensitive. For example, "Spades" shows ace_of_spades with
        // R.string.spades, while any other value, null included, matches no branch and leaves both
        // views as they were.
        when (preferences.getString("cardSuitsType")) {
            "Hearts" -> {
                cardSuitsImage.setImageResource(R.drawable.ace_of_hearts)
                cardSuitsTitle.text = context.getString(R.string.hearts)
            }
            "Diamonds" -> {
                cardSuitsImage.setImageResource(R.drawable.ace_of_diamonds)
                cardSuitsTitle.text = context.getString(R.string.diamonds)
            }
            "Spades" -> {
                cardSuitsImage.setImageResource(R.drawable.ace_of_spades)
                cardSuitsTitle.text = context.getString(R.string.spades)
            }
            "Clubs" -> {
                cardSuitsImage.setImageResource(R.drawable.ace_of_clubs)
                cardSuitsTitle.text = context.getString(R.string.clubs)
            }
        }
    }
}
