// Stand-in for the toast library that util/Toaster calls (name kept as the sources write it):
// a toast coloured by its kind.
package com.c.a.a

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

@Suppress("ClassName")
object a_2 {
    /** Short duration. */
    const val a = Toast.LENGTH_SHORT

    /** Long duration. */
    const val b = Toast.LENGTH_LONG

    /**
     * A toast showing [message] for [duration] ([a] or [b]), coloured by [kind]:
     * 0 info (blue), 1 success (green), 2 warning (orange), 3 error (red), other grey.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun a(context: Context, message: String, duration: Int, kind: Int): Toast {
        val density = context.resources.displayMetrics.density
        val label = TextView(context).apply {
            text = message
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            val h = (16 * density).toInt()
            val v = (10 * density).toInt()
            setPadding(h, v, h, v)
            background = GradientDrawable().apply {
                cornerRadius = 24 * density
                setColor(
                    when (kind) {
                        0 -> Color.parseColor("#1E88E5")
                        1 -> Color.parseColor("#43A047")
                        2 -> Color.parseColor("#FB8C00")
                        3 -> Color.parseColor("#E53935")
                        else -> Color.parseColor("#616161")
                    }
                )
            }
        }
        return Toast(context.applicationContext ?: context).apply {
            view = label
            this.duration = duration
        }
    }
}
