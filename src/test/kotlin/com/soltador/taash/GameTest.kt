/*
 * Plays real rounds of GamePlayActivity for a seeded player and checks what reaches the player's
 * server document. Each test seeds the contest and the player, runs the splash so the preferences
 * are saved, then starts the game screen. Helpers poll the main looper until the round allows a
 * pick or the screen finishes, tap a card by adapter position and read the document back.
 */
package com.soltador.taash

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseUser
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.activities.GameMenuActivity
import com.soltador.taash.activities.GamePlayActivity
import com.soltador.taash.adapters.DeckAdapter
import com.soltador.taash.model.DeckCardPojo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * Created once per test and reused by every afterSplash call, so looping tests keep the same
     * account and document.
     */
    private lateinit var user: FirebaseUser

    @Before fun reset() = TestSupport.resetServer()

    // A finished round asks the menu (static flag) to check chances on its next resume.
    @After fun clear() = GameMenuActivity.setPendingCheck(false)

    // Seeds the player's document in [contest] and runs the splash, which saves the preferences.
    private fun afterSplash(phone: String, contest: Map<String, Any>, vararg changes: Pair<String, Any?>) {
        if (!::user.isInitialized) {
            user = TestSupport.player("game$phone@example.com", phone)
        }
        TestSupport.seedUser(user, contest, *changes)
        // The splash must end on the menu, which shows the preferences were saved before the game
        // reads them.
        assertEquals(GameMenuActivity::class.java.name, TestSupport.runSplash()!!.component!!.className)
    }

    private fun game(): ActivityController<GamePlayActivity> = Robolectric.buildActivity(GamePlayActivity::class.java).setup()

    /**
     * Polls by idling the main looper 100 ms at a time, and fails after 599 rounds, about a minute
     * of looper time.
     */
    private fun until(what: () -> Boolean) {
        var n = 0
        while (!what()) { assertTrue("timed out", ++n < 600); idle(100) }
    }

    /**
     * For a win it taps the target; for a loss it taps the next position, wrapping with modulo, so
     * target 5 of 6 cards gives position 0. The view holder exists because the grid has laid out
     * every card.
     */
    private fun play(win: Boolean): Map<String, Any?> {
        val c = game()
        val g = c.get()
        until { g.canPick }
        val target = g.cards.indexOf(g.cardToFind)
        val pos = if (win) target else (target + 1) % g.cards.size
        g.findViewById<RecyclerView>(R.id.rv_cards).findViewHolderForAdapterPosition(pos)!!
            .itemView.findViewById<LinearLayout>(R.id.ll_card).performClick()
        // The round ends when onGameReady finishes the screen, after the result helper has updated
        // the server.
        until { g.isFinishing }
        // Destroying the screen clears its handler's pending callbacks before the document is
        // read.
        c.pause().stop().destroy()
        return TestSupport.userDoc(user.uid)
    }

    private fun Map<String, Any?>.fields(vararg names: String) = names.map { this[it] }

    /**
     * A win adds 10 points and a loss adds none. Both count a match and use one of the five daily
     * chances (5 → 4 → 3), and only the loss counts in losses_match.
     */
    @Test fun wonAndLostRoundsUpdateServer() {
        afterSplash("+919876520001", TestSupport.seedContest())
        assertEquals(listOf(10L, 1L, 4L, 0L), play(true).fields("points", "matches_played", "daily_chances", "losses_match"))
        assertEquals(listOf(10L, 2L, 3L, 1L), play(false).fields("points", "matches_played", "daily_chances", "losses_match"))
    }

    /**
     * Seeds two scratch cards and 7 points, so the scratch dialog opens before the round. The
     * swipes cover the card in rows 20 px apart, and the third line of the shown message is the
     * amount won. Afterwards points are 7 plus that amount and one card is left, and the round
     * starts once the dialog closes.
     */
    @Test fun scratchCardAddsShownPoints() {
        afterSplash("+919876520002", TestSupport.seedContest(), "scratch_cards_left" to 2L, "points" to 7L)
        val g = game().get()
        idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        val card = dialog.findViewById<View>(R.id.scratch_view)
        assertTrue(card.width > 0 && card.height > 0)
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Int, y: Int) = card.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x.toFloat(), y.toFloat(), 0))
        touch(MotionEvent.ACTION_DOWN, 0, 0)
        for (y in 0..card.height step 20) { touch(MotionEvent.ACTION_MOVE, 0, y); touch(MotionEvent.ACTION_MOVE, card.width, y) }
        touch(MotionEvent.ACTION_UP, card.width, card.height)
        val msg = dialog.findViewById<TextView>(R.id.tv_congrats_msg)
        assertEquals(View.VISIBLE, msg.visibility)
        val shown = msg.text.lines()[2].toLong()
        assertTrue(shown in 5L..30L)
        idle(300)
        assertEquals(listOf(7L + shown, 1L), TestSupport.userDoc(user.uid).fields("points", "scratch_cards_left"))
        until { !dialog.isShowing }
        until { g.canPick }
    }

    /**
     * Each win adds 10 times the current streak, capped at 3: +10, +20, +30, +30. The loss adds
     * nothing and resets the streak, so the next win adds 10 again.
     */
    @Test fun winPointsGrowWithContinuousWinsUpToThreeAndLossResets() {
        afterSplash("+919876520003", TestSupport.seedContest())
        val points = listOf(true, true, true, true, false, true).map { play(it)["points"] }
        assertEquals(listOf(10L, 30L, 60L, 90L, 90L, 100L), points)
    }

    /**
     * Binds two cards showing their faces (false) with highlight 16, then empties the list while
     * they flip. After a second of looper time the list has no children and nothing has failed.
     */
    @Test fun cardLeavingTheListWhileFlippingIsNotLookedUp() {
        TestSupport.prefs.putInt("cards_number", 3)
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cards = arrayListOf(DeckCardPojo("ace", 1), DeckCardPojo("two", 2))
        val adapter = DeckAdapter(cards, a, "Clubs", false, { _, _ -> }, 16)
        val rv = RecyclerView(a).apply { layoutManager = LinearLayoutManager(a); this.adapter = adapter }
        a.setContentView(rv)
        val exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        fun layout() = rv.apply { measure(exactly, exactly); layout(0, 0, 1000, 1000) }
        layout() // binds both cards, which start to flip
        cards.clear()
        adapter.notifyDataSetChanged()
        layout() // the flipping cards leave the list
        idle(1000)
        assertEquals(0, rv.childCount)
    }

    /**
     * For each count from 3 to 6, the same player is seeded again and the number of dealt cards is
     * checked. Three cards use the 80 × 120 sdp size; four to six use 69 × 102 sdp.
     */
    @Test fun cardSizeFollowsCardsNumber() {
        for (n in 3..6) {
            afterSplash("+919876520004", TestSupport.seedContest("cards_number" to n.toLong()))
            val c = game()
            idle(300)
            val rv = c.get().findViewById<RecyclerView>(R.id.rv_cards)
            assertEquals(n, rv.adapter!!.itemCount)
            val size = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ll_card).layoutParams
            val (w, h) = if (n == 3) R.dimen._80sdp to R.dimen._120sdp else R.dimen._69sdp to R.dimen._102sdp
            val res = c.get().resources
            assertEquals("cards $n", listOf(res.getDimension(w).toInt(), res.getDimension(h).toInt()), listOf(size.width, size.height))
            c.pause().stop().destroy()
        }
    }
}
