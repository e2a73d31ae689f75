/*
 * Shows leaderboard rows from the ranks list. Each row shows a 1-based rank taken from the row's
 * adapter position, the player's name in title case, and the points. It also shows a picture
 * loaded by Picasso, with a border in the color saved under "color". The rank label's color marks
 * the top three, and because rank numbers come from list position rather than from the data, the
 * list order decides each player's rank.
 */
package com.soltador.taash.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.soltador.taash.R
import com.soltador.taash.model.RanksPojo
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.TextFormatter
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import jp.shts.android.library.TriangleLabelView

/**
 * Adapter for displaying player rankings in a list.
 */
class RankAdapter(private val ranks: ArrayList<RanksPojo>, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.model_ranks, parent, false)
        return RankViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only RankViewHolder.
        val typedHolder = holder as RankViewHolder
        typedHolder.bind(ranks[position])
    }

    override fun getItemCount(): Int = ranks.size

    /**
     * ViewHolder for rank list item.
     */
    inner class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Binds rank data to UI elements.
         */
        @SuppressLint("SetTextI18n")
        fun bind(rank: RanksPojo) {
            // adapterPosition is 0-based, so the first row shows "1".
            val rankPosition = adapterPosition + 1
            val triangleLabelView = itemView.findViewById<TriangleLabelView>(R.id.rank)
            triangleLabelView.setPrimaryText(rankPosition.toString())
            
            val tvName = itemView.findViewById<AppCompatTextView>(R.id.tv_name)
            tvName.text = TextFormatter.toTitleCase(rank.name)
            
            // Load the player picture with Picasso
            Picasso.with(context).load(rank.pic)
                .into(itemView.findViewById<CircleImageView>(R.id.iv_pic_top_rank))
            val circleImageView = itemView.findViewById<CircleImageView>(R.id.iv_pic_top_rank)
            // Color.parseColor throws IllegalArgumentException if the saved "color" string is not
            // a recognised color.
            circleImageView.borderColor = Color.parseColor(Preferences(context).getString("color"))
            
            val tvPoints = itemView.findViewById<AppCompatTextView>(R.id.tv_points)
            tvPoints.text = rank.points.toString()
            
            // Color coding for top 3 ranks
            val rankView = itemView.findViewById<TriangleLabelView>(R.id.rank)
            // Rows 1 to 3 (positions 0 to 2) get the coin color, and row 4 onward gets black_fade.
            // Both branches set a color because recycled rows would otherwise keep the color from
            // an earlier position.
            if (rankPosition < 4) {
                rankView.setTriangleBackgroundColor(ContextCompat.getColor(context, R.color.coin))
            } else {
                rankView.setTriangleBackgroundColor(ContextCompat.getColor(context, R.color.black_fade))
            }
        }
    }
}
