/*
 * Builds ViewPager pages, one per prize, from the prizes list. instantiateItem inflates a page,
 * fills the title, amount and rank text, and colors the title and money panel with the prize's
 * color string. It then picks one of three icon layouts from the prize number, schedules the entry
 * animations, and returns the page view itself as the pager's key object. destroyItem and
 * isViewFromObject both rely on that key being the view, and PrizeAnimatorListener makes the money
 * panel visible when its slide-in starts.
 */
package com.soltador.taash.adapters

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.soltador.taash.R
import com.soltador.taash.model.PrizesPojo

/**
 * Adapter for displaying prize information in a ViewPager.
 */
class PrizeAdapter(
    private val context: Context, 
    private var prizes: ArrayList<PrizesPojo>, 
    private val inflater: LayoutInflater
) : PagerAdapter() {
    override fun isViewFromObject(view: View, any: Any): Boolean {
        // This is true only when the key is this very view, because instantiateItem returns the
        // inflated view as its key.
        return view == any
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView(obj as View)
    }

    override fun getCount(): Int = prizes.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The view is not attached on inflate; it is added to the container at the end, after its
        // contents are set.
        val view = inflater.inflate(R.layout.prizes_model, container, false)

        val tvPrizeTitle = view.findViewById<AppCompatTextView>(R.id.tv_prize_title)
        tvPrizeTitle.text = prizes[position].title

        val tvPrizeMoney = view.findViewById<AppCompatTextView>(R.id.tv_prize_money)
        tvPrizeMoney.text = prizes[position].prize

        val tvPrizeRank = view.findViewById<AppCompatTextView>(R.id.tv_prize_rank)
        tvPrizeRank.text = prizes[position].rank

        // Color.parseColor throws IllegalArgumentException for an unrecognised string, so each
        // prize color must be a valid color string; the same color later tints whichever icon is
        // chosen.
        view.findViewById<AppCompatTextView>(R.id.tv_prize_title)
            .setBackgroundColor(Color.parseColor(prizes[position].color))
        view.findViewById<LinearLayout>(R.id.ll_prize_money)
            .setBackgroundColor(Color.parseColor(prizes[position].color))

        // Number 1 shows the watch icon, and any other value goes to applyPrizeStyle. For example,
        // 6 leads to showPrizeTwo and 3 to the default prize layout.
        if (prizes[position].number.toInt() != 1) {
            applyPrizeStyle(view, position)
        } else {
            showWatchIcon(view, position)
        }

        // The animations run 100 ms later, after the view has been added below.
        scheduleAnimation(view)

        container.addView(view)
        return view
    }

    /**
     * Applies prize styling based on prize number.
     */
    private fun applyPrizeStyle(view: View, position: Int) {
        // Values 5 to 8 show iv_prize_two; every other value that reaches here, such as 2 or 9,
        // shows the tinted iv_prize inside rl_prize_view.
        when (prizes[position].number.toInt()) {
            5, 6, 7, 8 -> showPrizeTwo(view, position)
            else -> {
                // Prize one styling
                view.findViewById<AppCompatImageView>(R.id.iv_prize)
                    .setColorFilter(Color.parseColor(prizes[position].color))
                // Each icon variant sets the visibility of all three icon views, so exactly one of
                // them shows, whichever variant a page gets.
                view.findViewById<RelativeLayout>(R.id.rl_prize_view).visibility = View.VISIBLE
                view.findViewById<AppCompatImageView>(R.id.iv_watch).visibility = View.GONE
                view.findViewById<AppCompatImageView>(R.id.iv_prize_two).visibility = View.GONE
            }
        }
    }

    /**
     * Shows watch icon when the prize number is 1.
     */
    private fun showWatchIcon(view: View, position: Int) {
        view.findViewById<AppCompatImageView>(R.id.iv_prize_two).visibility = View.GONE
        view.findViewById<RelativeLayout>(R.id.rl_prize_view).visibility = View.GONE
        view.findViewById<AppCompatImageView>(R.id.iv_watch).visibility = View.VISIBLE
        view.findViewById<AppCompatImageView>(R.id.iv_watch)
            .setColorFilter(Color.parseColor(prizes[position].color))
    }

    /**
     * Shows prize two styling.
     */
    private fun showPrizeTwo(view: View, position: Int) {
        view.findViewById<AppCompatImageView>(R.id.iv_prize_two)
            .setColorFilter(Color.parseColor(prizes[position].color))
        view.findViewById<AppCompatImageView>(R.id.iv_prize_two).visibility = View.VISIBLE
        view.findViewById<RelativeLayout>(R.id.rl_prize_view).visibility = View.GONE
        view.findViewById<AppCompatImageView>(R.id.iv_watch).visibility = View.GONE
    }

    /**
     * Schedules animations after a short delay.
     */
    private fun scheduleAnimation(view: View) {
        // Handler() binds to the looper of the calling thread, so the delayed block runs on the
        // thread that called instantiateItem, 100 ms afterwards.
        Handler().postDelayed({
            val tvPrizeTitle = view.findViewById<AppCompatTextView>(R.id.tv_prize_title)
            val llPrizeMoney = view.findViewById<LinearLayout>(R.id.ll_prize_money)
            
            // With the 100 ms post and the 400 ms delay, the single bounce starts about 500 ms
            // after the page is built and ends about 2000 ms after it.
            YoYo.with(Techniques.Bounce)
                .duration(1500)
                .delay(400)
                .repeat(0)
                .playOn(tvPrizeTitle)

            // The slide starts right at the post, about 100 ms in, and finishes around 1100 ms;
            // the listener makes the money panel visible as the slide begins.
            YoYo.with(Techniques.SlideInRight)
                .duration(1000)
                .delay(0)
                .withListener(PrizeAnimatorListener(view))
                .playOn(llPrizeMoney)
        }, 100)
    }
}
