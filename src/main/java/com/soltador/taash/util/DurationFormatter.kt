/*
 * Turns a millisecond count into an HH:MM:SS string.
 */
package com.soltador.taash.util

import java.util.concurrent.TimeUnit

object DurationFormatter {
    fun formatDuration(millis: Long): String {
        // Hours are not wrapped, so 90,061,000 ms gives 25:01:01, while minutes and seconds are
        // taken modulo 60.
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
            TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
        )
    }
}
