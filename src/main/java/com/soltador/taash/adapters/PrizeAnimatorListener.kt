package com.soltador.taash.adapters

import android.animation.Animator
import android.view.View
import android.widget.LinearLayout
import com.soltador.taash.R

/**
 * Animation listener for prize money view.
 */
class PrizeAnimatorListener(private val view: View) : Animator.AnimatorListener {

    /**
     * Called when animation starts.
     */
    override fun onAnimationStart(animation: Animator) {
        // The money panel becomes visible as the slide begins, so it appears together with the
        // animation. The other callbacks stay empty because only the start matters.
        view.findViewById<LinearLayout>(R.id.ll_prize_money).visibility = View.VISIBLE
    }

    /**
     * Called when animation ends.
     */
    override fun onAnimationEnd(animation: Animator) {
        // No action needed
    }

    /**
     * Called when animation is canceled.
     */
    override fun onAnimationCancel(animation: Animator) {
        // No action needed
    }

    /**
     * Called when animation is repeated.
     */
    override fun onAnimationRepeat(animation: Animator) {
        // No action needed
    }
}
