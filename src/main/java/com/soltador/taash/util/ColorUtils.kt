package com.soltador.taash.util

import android.graphics.Color

object ColorUtils {
    // Scales the RGB channels by the factor, clamped to 255; alpha is kept
    fun scaleColor(color: Int, factor: Float): Int {
        val a = Color.alpha(color)
        // Only the upper bound is clamped; a negative factor would give negative channels.
        // Example: red 200 times 1.5 is 300, stored as 255.
        val r = Math.round(Color.red(color) * factor)
        val g = Math.round(Color.green(color) * factor)
        val b = Math.round(Color.blue(color) * factor)
        return Color.argb(a, r.coerceAtMost(255), g.coerceAtMost(255), b.coerceAtMost(255))
    }
}
