/*
 * Shows a row of playing cards in a RecyclerView and sizes every card from a stored card count.
 * The faceUp flag picks one of two display modes. When it is true, each card shows the image
 * decoded from the stored "card_img" string, or back_big, and a click reports the card id and
 * position through onCardClick. When it is false, each bound card starts on that same image and
 * flips over to the face that setCardImage picks from deckType and the card id. The size is fixed
 * once in init and applied in createCardHolder, so a changed stored count only shows up in a new
 * adapter.
 */
package com.soltador.taash.adapters

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.soltador.taash.R
import com.soltador.taash.dialogs.BitmapDecoder
import com.soltador.taash.model.DeckCardPojo
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.ThemeAttrs

/**
 * cards drives both the item count and the face lookup, which is by id. highlightPosition is
 * compared with each holder's adapter position, and the value 16 turns highlighting off.
 * onCardClick receives the card id first and the position second.
 */
class DeckAdapter(
    private val cards: ArrayList<DeckCardPojo>,
    private val context: Context,
    private val deckType: String,
    private val faceUp: Boolean,
    val onCardClick: (Int, Int) -> Unit,
    private val highlightPosition: Int
) : RecyclerView.Adapter<DeckAdapter.CardViewHolder>() {


    /**
     * Pixel size given to every inflated card. Both values stay 0 unless init finds a card count
     * it handles.
     */
    private var cardWidth = 0
    private var cardHeight = 0


    /**
     * Reads "cards_number" once, when the adapter is built. For example, 3 takes the first branch
     * and gives _80sdp by _120sdp, while 5 takes the second and gives _69sdp by _102sdp. Because 3
     * is caught first, the second branch only ever serves 4 to 6. Any other value leaves both
     * sizes at 0.
     */
    init {
        val preferences: Preferences = Preferences(context)
        val cardsNumber = preferences.getInt("cards_number")
        if (cardsNumber == 3) {
            cardWidth = context.resources.getDimension(R.dimen._80sdp).toInt()
            cardHeight = context.resources.getDimension(R.dimen._120sdp).toInt()
        } else if (cardsNumber in 3..6) {
            cardWidth = context.resources.getDimension(R.dimen._69sdp).toInt()
            cardHeight = context.resources.getDimension(R.dimen._102sdp).toInt()
        }
    }


    /**
     * The view type i is ignored, because every item uses the same layout.
     */
    override fun onCreateViewHolder(group: ViewGroup, i: Int): CardViewHolder {
        return createCardHolder(group, i)

    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        bindCard(holder, position)
    }

    /**
     * i is unused here; the holder reads adapterPosition itself while it binds.
     */
    fun bindCard(holder: CardViewHolder, i: Int) {
        holder.bindCardContent()
    }

    /**
     * Inflates without attaching, so RecyclerView can add the view itself. It then gives ll_card
     * the theme's selectable background and the size chosen in init.
     */
    fun createCardHolder(parent: ViewGroup, i: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.deck_card_layout, parent, false)

        view.findViewById<LinearLayout>(R.id.ll_card).setBackgroundResource(
            ThemeAttrs.getSelectableBackgroundRes(
                context
            )
        )
        // Only width and height are edited on the existing params. The copy constructor then
        // carries them into the new LinearLayout.LayoutParams that replace the old ones.
        var layoutParams = view.findViewById<LinearLayout>(R.id.ll_card).layoutParams
        layoutParams.height = cardHeight
        layoutParams.width = cardWidth
        view.findViewById<LinearLayout>(R.id.ll_card).layoutParams = LinearLayout.LayoutParams(
            layoutParams
        )
        return CardViewHolder(view)

    }

    override fun getItemCount(): Int {
        return cards.size
    }




    //set image depending on deck during binding
    private fun setCardImage(view: View, i: Int) {
        // The lookup uses the card id, not the list position. For deck "Hearts", a card with id 12
        // sitting at position 0 gets queen_of_hearts. Ids 1 to 13 run from ace to king, 14 is a
        // joker (black for Clubs and Spades, red for Diamonds and Hearts) and 15 is blank. Any
        // other deckType or id leaves the view's current image unchanged.
        when (deckType) {
            "Clubs" -> {
                when (cards[i].id) {
                    1 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ace_of_clubs)
                    2 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.two_of_clubs)
                    3 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.three_of_clubs)
                    4 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.four_of_clubs)
                    5 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.five_of_clubs)
                    6 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.six_of_clubs)
                    7 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.seven_of_clubs)
                    8 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.eight_of_clubs)
                    9 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.nine_of_clubs)
                    10 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ten_of_clubs)
                    11 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.jack_of_clubs)
                    12 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.queen_of_clubs)
                    13 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.king_of_clubs)
                    14 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.black_joker)
                    15 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.blank)

                }
            }
            "Diamonds" -> {
                when (cards[i].id) {
                    1 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ace_of_diamonds)
                    2 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.two_of_diamonds)
                    3 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.three_of_diamonds)
                    4 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.four_of_diamonds)
                    5 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.five_of_diamonds)
                    6 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.six_of_diamonds)
                    7 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.seven_of_diamonds)
                    8 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.eight_of_diamonds)
                    9 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.nine_of_diamonds)
                    10 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ten_of_diamonds)
                    11 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.jack_of_diamonds)
                    12 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.queen_of_diamonds)
                    13 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.king_of_diamonds)
                    14 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.red_joker)
                    15 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.blank)


                }
            }
            "Spades" -> {
                when (cards[i].id) {
                    1 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ace_of_spades)
                    2 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.two_of_spades)
                    3 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.three_of_spades)
                    4 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.four_of_spades)
                    5 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.five_of_spades)
                    6 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.six_of_spades)
                    7 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.seven_of_spades)
                    8 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.eight_of_spades)
                    9 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.nine_of_spades)
                    10 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ten_of_spades)
                    11 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.jack_of_spades)
                    12 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.queen_of_spades)
                    13 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.king_of_spades)
                    14 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.black_joker)
                    15 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.blank)


                }
            }
            "Hearts" -> {
                when (cards[i].id) {
                    1 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ace_of_hearts)
                    2 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.two_of_hearts)
                    3 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.three_of_hearts)
                    4 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.four_of_hearts)
                    5 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.five_of_hearts)
                    6 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.six_of_hearts)
                    7 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.seven_of_hearts)
                    8 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.eight_of_hearts)
                    9 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.nine_of_hearts)
                    10 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.ten_of_hearts)
                    11 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.jack_of_hearts)
                    12 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.queen_of_hearts)
                    13 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.king_of_hearts)
                    14 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.red_joker)
                    15 -> view.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.blank)


                }
            }
        }
    }

    /**
     * It is an inner class so it can read the adapter's context, flags, card list and callback
     * without passing them in.
     */
    inner class CardViewHolder constructor(private val cardView: View) :
        RecyclerView.ViewHolder(cardView) {

        /**
         * Exposes the holder's root view so the animation listener can hand it to setCardImage
         * when the flip reaches its midpoint.
         */
        val view: View
            get() = cardView

        /**
         * Runs on every bind, including rebinds of recycled holders. It therefore sets the
         * background and the image again each time before choosing the mode from faceUp.
         */
        @SuppressLint("SetTextI18n")
        fun bindCardContent() {
            // Reapplied on each bind, so a reused holder starts again from the themed selectable
            // background.
            cardView.findViewById<LinearLayout>(R.id.ll_card).setBackgroundResource(
                ThemeAttrs.getSelectableBackgroundRes(
                    context
                )
            )

            // In this mode the card only ever shows the stored image or back_big. It is never
            // flipped, and it is the only mode in which clicks are reported.
            if (faceUp) {
                // The "card_img" string is read from Preferences and decoded again on every bind.
                // Any exception from the read, the decode or setImageBitmap drops to back_big, so
                // the card is never left without an image.
                try {
                    cardView.findViewById<AppCompatImageView>(R.id.iv_deck_card).setImageBitmap(
                        BitmapDecoder.decodeBase64Bitmap(
                            context,
                            Preferences(context).getString("card_img")
                        )
                    )
                } catch (e: Exception) {
                    // back_big also serves as the default image whenever the stored one cannot be
                    // shown.
                    cardView.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.back_big)
                }
            } else {
                (setCardImage(cardView, adapterPosition))
                // This replaces the face that setCardImage has just set, so the card shows its
                // back when the flip begins. The face only returns from the end listener below,
                // once the card is edge-on.
                try {
                    cardView.findViewById<AppCompatImageView>(R.id.iv_deck_card).setImageBitmap(
                        BitmapDecoder.decodeBase64Bitmap(
                            context,
                            Preferences(context).getString("card_img")
                        )
                    )
                } catch (e: Exception) {
                    // The fallback matches the faceUp mode, so both modes start from the same back
                    // image.
                    cardView.findViewById<AppCompatImageView>(R.id.iv_deck_card)
                        .setImageResource(R.drawable.back_big)
                }
                //add flipping card animation
                var anim = ObjectAnimator.ofFloat(
                    cardView.findViewById<AppCompatImageView>(R.id.iv_deck_card),
                    "scaleX",
                    1f,
                    0f
                )
                // The second half grows the card from edge-on back to full width. It is started
                // only from the first half's end listener, so the two halves run one after the
                // other, 600 ms in all.
                var anim2 = ObjectAnimator.ofFloat(
                    cardView.findViewById<AppCompatImageView>(R.id.iv_deck_card),
                    "scaleX",
                    0f,
                    1f
                )
                // The shrink slows down as the card turns edge-on, and the grow speeds up and then
                // settles. Each half lasts 300 ms.
                anim.interpolator = DecelerateInterpolator()
                anim2.interpolator = AccelerateDecelerateInterpolator()
                anim.duration = 300
                anim2.duration = 300

                // The first half starts on every bind of this mode, so a card flips again each
                // time it is bound anew, for example after scrolling back into view.
                anim.start()
                anim.addListener(object : AnimatorListenerAdapter() {
                    // Runs when the card is edge-on (scaleX 0). The second half is started and the
                    // face image is swapped in at that point, so the swap is hidden.
                    // adapterPosition is read at this moment rather than at bind time; it is
                    // NO_POSITION once the card has left the list, and then no face is looked up.
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The second half starts before the face is set. Both happen in the same
                        // callback, before the next frame is drawn, so the order is not visible.
                        anim2.start()
                        if (adapterPosition != RecyclerView.NO_POSITION)
                            (setCardImage(this@CardViewHolder.view, adapterPosition))
                    }

                })
            }
            // 16 turns highlighting off. With highlightPosition 2, only the card bound at adapter
            // position 2 has its root view painted cyan. Other positions are not repainted here.
            if (highlightPosition != 16) {
                if (adapterPosition == highlightPosition) {
                    itemView.setBackgroundColor(Color.CYAN)
                }
            }
            // The listener is attached on every bind in both modes. In the flipping mode it is
            // still attached but does nothing, because faceUp is false.
            itemView.findViewById<LinearLayout>(R.id.ll_card)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (faceUp && adapterPosition != RecyclerView.NO_POSITION) // only cards showing their back image are clickable
                            // adapterPosition is read when the click happens, not when the card is
                            // bound, so the id sent is the one at that slot now.
                            onCardClick(cards[adapterPosition].id, adapterPosition)
                    }

                })
        }
    }
}
