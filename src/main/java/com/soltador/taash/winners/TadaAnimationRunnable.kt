/*
 * Plays the Tada animation once on the given view when run, starting half a second later and
 * lasting one second.
 */
package com.soltador.taash.winners

import android.view.View

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

internal class TadaAnimationRunnable(private val view: View) : Runnable {


    override fun run() {
        YoYo.with(Techniques.Tada)
                .duration(1000)
                .delay(500)
                .repeat(0)
                .playOn(view)
    }
}
