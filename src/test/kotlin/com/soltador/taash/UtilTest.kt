/*
 * Checks three formatting helpers on fixed inputs: per-channel colour scaling, milliseconds shown
 * as hours, minutes and seconds, and title case.
 */
package com.soltador.taash

import android.graphics.Color
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.DurationFormatter
import com.soltador.taash.util.TextFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test fun scaleColorClampsChannelsAndKeepsAlpha() {
        // 200 times 1.5 is 300, which clamps to 255; 100 and 10 become 150 and 15, and alpha 128
        // is unchanged.
        assertEquals(Color.argb(128, 255, 150, 15), ColorUtils.scaleColor(Color.argb(128, 200, 100, 10), 1.5f))
        assertEquals(Color.argb(255, 90, 45, 0), ColorUtils.scaleColor(Color.argb(255, 100, 50, 0), 0.9f))
    }

    @Test fun durationKeepsHoursPast24() {
        assertEquals("00:00:00", DurationFormatter.formatDuration(0))
        assertEquals("01:02:03", DurationFormatter.formatDuration(3_723_000))
        // 90,059,999 ms is 90,059 whole seconds, which is 25 hours and 59 seconds; the extra 999
        // ms does not show.
        assertEquals("25:00:59", DurationFormatter.formatDuration(90_059_999))
    }

    @Test fun titleCaseEachWord() {
        assertEquals("John  Smith", TextFormatter.toTitleCase("jOHN  SMITH"))
        assertEquals("", TextFormatter.toTitleCase(""))
    }
}
