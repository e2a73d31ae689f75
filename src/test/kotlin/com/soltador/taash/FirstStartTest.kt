/*
 * Checks the app's first start. The splash sends a player with no saved language to
 * ChooseLanguage; the chooser saves the choice and restarts into a localized splash; first-start
 * defaults fill only the preferences that are unset. Each test starts from a reset server and
 * reaches the language screen through the chooser helper.
 */
package com.soltador.taash

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.soltador.taash.TestSupport.prefs
import com.soltador.taash.activities.ChooseLanguage
import com.soltador.taash.activities.LaunchActivity
import com.soltador.taash.activities.Login
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @Before fun reset() = TestSupport.resetServer()

    /**
     * Fails unless the splash finishes at once and starts ChooseLanguage, then builds that screen
     * from the started intent.
     */
    private fun chooser(): ChooseLanguage {
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ChooseLanguage::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(ChooseLanguage::class.java, next).setup().get()
    }
    private fun ChooseLanguage.click(id: Int) = findViewById<View>(id).performClick()
    private fun ChooseLanguage.label() = findViewById<TextView>(R.id.tv_continue).text.toString()

    /**
     * The button label turns Hindi as soon as the radio is clicked. Continue then saves "hi",
     * marks languageDone and restarts the splash in a new task. That splash comes up with a Hindi
     * locale and starts nothing right away.
     */
    @Test fun hindiIsSavedAndAppRestartsIntoSplashInHindi() {
        val a = chooser()
        a.click(R.id.rb_hindi)
        assertEquals("आगे बढ़ें", a.label())
        a.click(R.id.cb_continue)
        assertEquals("hi", prefs.getString("language"))
        assertTrue(prefs.getBoolean("languageDone"))
        assertTrue(a.isFinishing)
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val splash = Robolectric.buildActivity(LaunchActivity::class.java, restart).setup().get()
        assertEquals("hi", splash.resources.configuration.locales[0].language)
        assertNull(shadowOf(splash).nextStartedActivity)
        // Login, built without going through the splash, still picks up the saved Hindi locale.
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        assertEquals("साइन इन किए बिना आगे बढ़ें", login.findViewById<TextView>(R.id.tv_continue_without_signing_in).text.toString())
    }

    /**
     * English is the default before any click. Picking Hindi and then English again still saves
     * "en".
     */
    @Test fun englishIsDefaultAndReselecting() {
        val a = chooser()
        assertEquals("Continue", a.label())
        a.click(R.id.cb_continue)
        assertEquals("en", prefs.getString("language"))
        a.click(R.id.rb_hindi); a.click(R.id.rb_eng)
        assertEquals("Continue", a.label())
        a.click(R.id.cb_continue)
        assertEquals("en", prefs.getString("language"))
    }

    /**
     * Defaults are written on the first run. Values changed afterwards survive a second run,
     * except that a cards_number of 0 counts as unset and is set back to 6.
     */
    @Test fun firstStartDefaultsFillOnlyUnsetValues() {
        chooser()
        assertEquals("#204560", prefs.getString("color")); assertTrue(prefs.getBoolean("soundOn"))
        assertEquals(listOf(6, 1, 5, 50, 10, 30, 8), listOf("cards_number", "continuousWins", "daily_video_chances", "ranks_limit",
            "winning_points", "scratch_max_point", "ad_after_games").map { prefs.getInt(it) })
        assertEquals(listOf("Spades", "en", TestSupport.app.getString(R.string.bad_image)),
            listOf("cardSuitsType", "language", "texture_background").map { prefs.getString(it) })
        // Each default lose-message list holds six texts separated by '@'.
        assertEquals(listOf(6, 6), listOf("lose_msgs_en", "lose_msgs_hi").map { prefs.getString(it).split('@').size })
        prefs.putString("color", "#112233"); prefs.putInt("winning_points", 25)
        prefs.putBoolean("soundOn", false); prefs.putInt("cards_number", 0)
        chooser()
        assertEquals("#112233", prefs.getString("color")); assertEquals(25, prefs.getInt("winning_points"))
        assertFalse(prefs.getBoolean("soundOn")); assertEquals(6, prefs.getInt("cards_number"))
    }
}
