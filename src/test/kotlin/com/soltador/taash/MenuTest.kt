/*
 * Robolectric tests of GameMenuActivity. Before each test the server is reset and three flags are
 * cleared on the GameMenuActivity class, so one test's state cannot reach the next. menu seeds the
 * player's document with per-test field overrides, checks that the splash leads to the menu, and
 * builds the menu through a controller kept in a field so that its lifecycle can be driven later.
 * Tests click views and read preferences, drawable resource ids, the popup that is showing and the
 * next started activity, and they change server documents between clicks to move the menu into
 * other states.
 */
package com.soltador.taash

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.TestSupport.prefs
import com.soltador.taash.activities.GameMenuActivity
import com.soltador.taash.activities.GamePlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * The player and contest are created on the first menu call and reused by later calls in the
     * same test, as the rate prompt loop needs.
     */
    private lateinit var user: FirebaseUser
    private lateinit var contest: Map<String, Any>
    /**
     * Holds the most recently built menu so a test can pause, stop and destroy it.
     */
    private lateinit var controller: ActivityController<GameMenuActivity>

    @Before fun reset() {
        TestSupport.resetServer()
        // These setters are called on the class, not on an instance, so building a fresh activity
        // does not reset them. They are cleared here instead.
        GameMenuActivity.setPendingCheck(false)
        GameMenuActivity.setRewardPending(false)
        GameMenuActivity.setFirstLaunch(false)
    }

    // Seeds the player's document, runs the splash and opens the menu that it starts.
    private fun menu(phone: String, vararg changes: Pair<String, Any?>): GameMenuActivity {
        // This guard keeps the same uid and contest across repeated calls within one test. Later
        // calls only reseed the document.
        if (!::user.isInitialized) {
            contest = TestSupport.seedContest()
            user = TestSupport.player("menu$phone@example.com", phone)
        }
        // changes override fields of the seeded document. For example, daily_chances set to 0L
        // starts the player with no chances.
        TestSupport.seedUser(user, contest, *changes)
        val next = TestSupport.runSplash()!!
        // Fails immediately if the splash routed anywhere other than the menu.
        assertEquals(GameMenuActivity::class.java.name, next.component!!.className)
        controller = Robolectric.buildActivity(GameMenuActivity::class.java, next).setup()
        // idle(500) lets the menu's initial loading run before the caller inspects it.
        return controller.get().also { idle(500) }
    }

    /**
     * Only a popup that is still showing counts. A dismissed popup yields null, which tests use to
     * assert that a popup closed.
     */
    private fun popup(): View? = shadowOf(TestSupport.app).latestPopupWindow?.takeIf { it.isShowing }?.contentView

    /**
     * Calling toString on a null text gives the string "null", so a missing popup compares as
     * unequal instead of throwing.
     */
    private fun popupText() = popup()?.findViewById<TextView>(R.id.tv_lottie_preview)?.text.toString()

    /**
     * Reading nextStartedActivity removes it from Robolectric's queue, so a second read returns
     * the next intent or null.
     */
    private fun started(m: GameMenuActivity) = shadowOf(m).nextStartedActivity?.component?.className

    @Test fun soundColourAndSuitChangeWhatShowsAndIsStored() {
        val m = menu("+919876510001")
        val sound = m.findViewById<ImageView>(R.id.iv_sound)
        sound.performClick()
        // soundOn toggles. The first click turns it off, and the icon's resource follows the
        // stored value.
        assertFalse(prefs.getBoolean("soundOn"))
        assertEquals(R.drawable.sound_off, shadowOf(sound.drawable).createdFromResId)
        sound.performClick()
        assertTrue(prefs.getBoolean("soundOn"))
        assertEquals(R.drawable.sound_on, shadowOf(sound.drawable).createdFromResId)

        val theme = m.findViewById<View>(R.id.iv_theme)
        theme.performClick()
        // The first click sets the first colour of the cycle, and tv_play's text colour follows
        // the stored colour.
        assertEquals("#1F5C20", prefs.getString("color"))
        assertEquals(Color.parseColor("#1F5C20"), m.findViewById<TextView>(R.id.tv_play).currentTextColor)
        // Eight clicks in total from the start must land on #204560, so this assertion depends on
        // the cycle's order and length.
        repeat(7) { theme.performClick() }
        assertEquals("#204560", prefs.getString("color"))

        m.findViewById<View>(R.id.ll_choose_card_suits).performClick()
        idle(300)
        val rv = popup()!!.findViewById<RecyclerView>(R.id.rv_card_suits_type)
        fun row(pos: Int) = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        // At first the row at position 2 is marked as the current suit and row 0 is not.
        assertEquals(View.VISIBLE, row(2).findViewById<View>(R.id.iv_now_selected).visibility)
        assertEquals(View.INVISIBLE, row(0).findViewById<View>(R.id.iv_now_selected).visibility)
        // Picking row 0 closes the popup, stores Clubs, and updates both the suit label and the
        // ace image.
        row(0).findViewById<View>(R.id.rl_card_suits_type).performClick()
        idle(300)
        assertNull(popup())
        assertEquals("Clubs", prefs.getString("cardSuitsType"))
        assertEquals(m.getString(R.string.clubs), m.findViewById<TextView>(R.id.tv_current_card_suits).text.toString())
        assertEquals(R.drawable.ace_of_clubs,
            shadowOf(m.findViewById<ImageView>(R.id.iv_current_card_suits).drawable).createdFromResId)
    }

    @Test fun playOpensGameOrShowsWhyNot() {
        val m = menu("+919876510002")
        val play = m.findViewById<View>(R.id.tv_play)
        play.performClick()
        // With the seeded chances and a live contest, play starts GamePlayActivity directly.
        assertEquals(GamePlayActivity::class.java.name, started(m))

        // Both chance counters are set to zero on the server, and the idle lets the running menu
        // see the change before the next click.
        TestSupport.db.collection("all_users").document(user.uid)
            .update(mapOf("daily_chances" to 0L, "daily_video_chances" to 0L))
        idle(300)
        play.performClick()
        idle(300)
        // With no chances and no video chances left, the popup reads chances_over and no activity
        // starts.
        assertEquals(m.getString(R.string.chances_over), popupText())
        assertNull(started(m))
        popup()!!.findViewById<View>(R.id.tv_yes).performClick()
        assertNull(popup())

        // With chances still at zero, turning is_contest_live off makes the popup read
        // contest_not_started_yet instead of chances_over. Its yes button still starts
        // GamePlayActivity.
        TestSupport.db.collection("app_data").document("data").update(mapOf("is_contest_live" to false))
        idle(300)
        play.performClick()
        idle(300)
        assertEquals(m.getString(R.string.contest_not_started_yet), popupText())
        assertNull(started(m))
        popup()!!.findViewById<View>(R.id.tv_yes).performClick()
        assertEquals(GamePlayActivity::class.java.name, started(m))
    }

    @Test fun watchingVideoAddsRewardChancesOnServer() {
        // Only daily_chances is zeroed, so video chances remain and the play button offers a video
        // instead.
        val m = menu("+919876510003", "daily_chances" to 0L)
        m.findViewById<View>(R.id.tv_play).performClick()
        idle(300)
        // The prompt is followed by " 2 ", which matches the reward asserted below.
        assertTrue(popupText().startsWith(m.getString(R.string.chances_over_would_you_like_to_watch_video) + " 2 "))
        popup()!!.findViewById<View>(R.id.tv_yes).performClick()
        // The longer idle gives the reward flow time to finish and write to the server.
        idle(1000)
        val doc = TestSupport.userDoc(user.uid)
        // After the reward both counters read 2 on the server. The popup stays open showing
        // tv_chances_ui, and no game is started.
        assertEquals(2L, doc["daily_chances"])
        assertEquals(2L, doc["daily_video_chances"])
        assertEquals(View.VISIBLE, popup()!!.findViewById<View>(R.id.tv_chances_ui).visibility)
        assertNull(started(m))
    }

    @Test fun stoppedMenuStopsListeningAndDestroyedMenuStopsTicking() {
        val m = menu("+919876510005")
        // After stop, the server writes below must reach neither the ranks_limit preference nor
        // the chances text.
        controller.pause().stop()
        TestSupport.db.collection("app_data").document("data").update(mapOf("ranks_limit" to 7L))
        TestSupport.db.collection("all_users").document(user.uid).update(mapOf("daily_chances" to 9L))
        idle(300)
        assertNotEquals(7, prefs.getInt("ranks_limit"))
        assertNotEquals("9", m.findViewById<TextView>(R.id.tv_daily_chances_home).text.toString())
        controller.destroy()
        // After destroy the time view is hidden by hand. Three seconds of idle must not make it
        // visible again, so nothing keeps updating it once the activity is destroyed.
        val time = m.findViewById<View>(R.id.time).apply { visibility = View.GONE }
        idle(3000)
        assertEquals(View.GONE, time.visibility)
    }

    @Test fun ratePromptAfterSecondCountUntilNever() {
        // A chances_updation_time two days old makes each menu open show a popup with a cb_ok
        // button, which the loop clicks.
        val stale = Timestamp(Date(System.currentTimeMillis() - 2 * ContestSeed.DAY))
        // Three opens reuse the same player. Only the second shows rate_us after cb_ok. Choosing
        // never there stores isRated, and the third open is asserted to show no prompt.
        for (round in 1..3) {
            val m = menu("+919876510004", "chances_updation_time" to stale)
            popup()!!.findViewById<View>(R.id.cb_ok).performClick()
            idle(300)
            val title = popup()?.findViewById<TextView>(R.id.title_text)?.text?.toString()
            // The message "round N" identifies which round failed.
            assertEquals("round $round", if (round == 2) m.getString(R.string.rate_us) else null, title)
            if (round == 2) {
                val never = popup()!!.findViewById<TextView>(R.id.yes)
                assertEquals(m.getString(R.string.never), never.text.toString())
                never.performClick()
            }
        }
        assertTrue(prefs.getBoolean("isRated"))
    }
}
