/*
 * Drives the winners screen and the prizes-and-ranks screen end to end against the Firestore and
 * auth that TestSupport sets up. Each test empties the server, seeds the contest and a signed-in
 * player with a linked phone, and runs the splash so the contest settings are saved before a
 * screen opens. Winner records go under winners/recent_winners/data. A claim goes through the
 * row's status text and then the confirm button in a popup. The tests then read back the winner
 * record and the player's document to check the prize status and the lifetime totals.
 */
package com.soltador.taash

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.activities.PrizesAndRanks
import com.soltador.taash.activities.WinnersClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WinnersTest {
    /**
     * Every test starts with an empty server and no one signed in.
     */
    @Before fun reset() = TestSupport.resetServer()

    private val db get() = TestSupport.db
    /**
     * Set by splash(); it is both the player's winner-record id and the id of their user document.
     */
    private lateinit var uid: String

    /** The signed-in player after the splash has saved the contest and the player's document. */
    private fun splash(email: String, phone: String, vararg contest: Pair<String, Any>): Map<String, Any> {
        val c = TestSupport.seedContest(*contest)
        val u = TestSupport.player(email, phone)
        // lifetime_earned starts at 50 so a claim's prize shows as an addition: 50 + 250 = 300 for
        // rank 4, and 50 + 1000 = 1050 for rank 1.
        TestSupport.seedUser(u, c, "lifetime_earned" to 50L)
        uid = u.uid
        // Runs after both documents exist. winners() reads last_winners_date from the preferences
        // this step saves.
        TestSupport.runSplash()
        return c
    }

    /**
     * Writes one record keyed by [id]. Points fall as rank rises, and the prize is 1000 divided by
     * rank in whole numbers, so rank 3 gets 333 and rank 4 gets 250. Pairs in [f] override any
     * field.
     */
    private fun winner(id: String, rank: Long, status: Long = 0L, vararg f: Pair<String, Any?>) {
        val data = mutableMapOf<String, Any?>("name" to "player $rank", "photo" to "p$rank", "points" to 100L - rank,
            "prize" to 1000L / rank, "uid" to id, "prize_status" to status, "rank" to rank)
        data.putAll(f)
        db.collection("winners").document("recent_winners").collection("data").document(id).set(data); idle()
    }

    private fun winners(): Activity {
        val i = Intent(TestSupport.app, WinnersClass::class.java)
            .putExtra("last_winners_date", TestSupport.prefs.getString("last_winners_date"))
        // Ten seconds of looper time let the screen's server reads and callbacks finish before any
        // checks.
        return Robolectric.buildActivity(WinnersClass::class.java, i).setup().get().also { idle(10_000) }
    }

    private fun vis(a: Activity, id: Int) = a.findViewById<View>(id).visibility
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_recent_winners)

    /** Claims through [status] and its confirm popup; returns the player's winner record, marked processing. */
    private fun claim(a: Activity, status: TextView): DocumentSnapshot {
        assertEquals(a.getString(R.string.claim), status.text.toString())
        status.performClick(); idle(200)
        // The confirm button is inside a popup window, so it is reached through the app's latest
        // popup rather than through the activity's views.
        shadowOf(TestSupport.app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_confirm).performClick(); idle(200)
        val doc = db.collection("winners").document("recent_winners").collection("data").document(uid).get().result!!
        // Status 1 means processing; a claim changes it from the seeded 0.
        assertEquals(1L, doc.getLong("prize_status"))
        return doc
    }

    @Test fun listsTopThreeAndRestThenClaimMarksProcessing() {
        splash("t3.winner@example.com", "+917003320001")
        // The player takes rank 4. Ranks 1 to 3 fill the top-three pager, and ranks 4 and 5 fill
        // the list below, with the player's row first.
        listOf("w1", "w2", "w3", uid, "w5").forEachIndexed { i, id -> winner(id, i + 1L) }
        val a = winners()
        assertEquals("Winners | 1 Dec 2026", a.findViewById<TextView>(R.id.tv_top).text.toString())
        assertEquals(View.VISIBLE, vis(a, R.id.cl_top_three))
        assertEquals(3, a.findViewById<ViewPager>(R.id.vp_top_three).adapter!!.count)
        assertEquals(2, list(a).adapter!!.itemCount)
        val row = list(a).findViewHolderForAdapterPosition(0)!!.itemView
        // The stored name "player 4" is shown title-cased.
        assertEquals("Player 4", row.findViewById<TextView>(R.id.tv_name_top_rank).text.toString())
        val doc = claim(a, row.findViewById(R.id.tv_prize_status))
        // The claim copies the player's linked phone number into the winner record.
        assertEquals("+917003320001", doc.getString("mobile_number"))
        val user = TestSupport.userDoc(uid)
        // The claim counts one contest won and adds the rank-4 prize of 250 to the seeded 50.
        assertEquals(listOf(1L, 300L), listOf(user["lifetime_contest_won"], user["lifetime_earned"]))
        // The row is looked up again after the claim, and its status now reads processing.
        val again = list(a).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(a.getString(R.string.processing), again.findViewById<TextView>(R.id.tv_prize_status).text.toString())
    }

    @Test fun topThreeClaimMarksProcessingAndReopens() {
        splash("t3.top@example.com", "+917003320005")
        // Here the player is rank 1, with a prize of 1000, and only two top places are filled.
        listOf(uid, "w2").forEachIndexed { i, id -> winner(id, i + 1L) }
        val a = winners() as FragmentActivity
        assertEquals(2, a.findViewById<ViewPager>(R.id.vp_top_three).adapter!!.count)
        a.findViewById<ViewPager>(R.id.vp_top_three).setCurrentItem(0, false); idle(100)
        // Pager pages are fragments, so the rank-1 page is found by its rank text rather than by
        // its position in the fragment list.
        val page = a.supportFragmentManager.fragments.mapNotNull { it.view }
            .single { it.findViewById<TextView>(R.id.tv_rank).text == "1" }
        claim(a, page.findViewById(R.id.tv_prize_status))
        val user = TestSupport.userDoc(uid)
        assertEquals(listOf(1L, 1050L), listOf(user["lifetime_contest_won"], user["lifetime_earned"]))
        // A claim from the top three closes the screen and starts it again with the same winners
        // date.
        assertTrue(a.isFinishing)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(WinnersClass::class.java.name to "1 Dec 2026", next.component!!.className to next.getStringExtra("last_winners_date"))
    }

    @Test fun winnersHiddenEmptyOrBadShowNoList() {
        // With can_see_winners false, the processing notice shows and the top three stay hidden,
        // even though a winner exists.
        splash("t3.nowin@example.com", "+917003320002", "can_see_winners" to false)
        winner("w1", 1)
        var a = winners()
        assertEquals(View.VISIBLE, vis(a, R.id.ll_winners_announcement_processing))
        assertEquals(View.GONE, vis(a, R.id.cl_top_three))
        // The splash runs again so the changed flag reaches the saved settings.
        db.collection("app_data").document("data").update(mapOf("can_see_winners" to true)); TestSupport.runSplash()
        // This record has only a rank field. With it, the screen shows no top three, no notice and
        // no list rows.
        db.collection("winners").document("recent_winners").collection("data").document("w1").set(mapOf("rank" to 1L)); idle()
        a = winners()
        assertEquals(listOf(View.GONE, View.GONE), listOf(vis(a, R.id.cl_top_three), vis(a, R.id.ll_winners_announcement_processing)))
        assertEquals(0, list(a).adapter!!.itemCount)
        // With the server emptied there are no winners at all, and the no-records message appears.
        TestSupport.resetServer()
        a = winners()
        assertEquals(View.VISIBLE, vis(a, R.id.tv_no_records_found))
    }

    @Test fun prizesAndRanksOfCurrentContest() {
        // A ranks_limit of 2 caps the ranks list at two rows.
        val c = splash("t3.ranks@example.com", "+917003320003", "ranks_limit" to 2L)
        // The prizes are written out of order, as 9, 1 and 6, each with a number and a rank label.
        listOf(9L, 1L, 6L).forEach { n ->
            db.collection("prizes").document("p$n").set(mapOf("title" to "Prize $n", "color" to "#FF0000",
                "prize" to "${1000 / n}", "number" to n, "rank" to "#$n"))
        }
        fun ranked(id: String, points: Long, contest: Any?) = db.collection("all_users").document(id)
            .set(mapOf("name" to "user $id", "photo" to "x", "points" to points, "current_contest" to contest))
        listOf("a" to 30L, "b" to 70L, "c" to 50L).forEach { (id, p) -> ranked(id, p, c["contest_start_time"]) }
        // Player d has the most points but an older contest, so d must stay out of the ranks.
        ranked("d", 99L, Timestamp(Date(0))); idle()
        val a = Robolectric.buildActivity(PrizesAndRanks::class.java).setup().get().also { idle(500) }
        val cvp = a.findViewById<ViewPager>(R.id.cvp)
        assertEquals(3, cvp.adapter!!.count)
        // Returns which of the three prize views are visible on the pager child titled "Prize n".
        fun shown(n: Int) = (0 until cvp.childCount).map { cvp.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_prize_title).text == "Prize $n" }
            .let { p -> listOf(R.id.iv_watch, R.id.iv_prize_two, R.id.rl_prize_view).filter { p.findViewById<View>(it).visibility == View.VISIBLE } }
        // Pages come in prize-number order 1, 6, 9. They show, in turn, only the watch icon, only
        // the second-prize image, and only the prize panel.
        assertEquals(listOf(listOf(R.id.iv_watch), listOf(R.id.iv_prize_two), listOf(R.id.rl_prize_view)),
            listOf(1, 6, 9).mapIndexed { i, n -> cvp.setCurrentItem(i, false); idle(100); shown(n) })
        val ranks = a.findViewById<RecyclerView>(R.id.rv_ranks)
        assertEquals(2, ranks.adapter!!.itemCount)
        val top = ranks.findViewHolderForAdapterPosition(0)!!.itemView
        // Player b leads the current contest with 70 points, and the name is shown title-cased.
        assertEquals(listOf("User B", "70"), listOf(R.id.tv_name, R.id.tv_points).map { top.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, vis(a, R.id.cv_ranks))
        assertEquals(View.GONE, vis(a, R.id.ll_ranks_not_available))
    }

    @Test fun prizesAndRanksHidden() {
        // With both flags off, neither list is filled, even though a prize document exists.
        splash("t3.hidden@example.com", "+917003320004", "can_see_prizes" to false, "can_see_ranks" to false)
        db.collection("prizes").document("p1").set(mapOf("title" to "t", "color" to "#FF0000", "prize" to "1", "number" to 1L, "rank" to "1"))
        idle()
        val a = Robolectric.buildActivity(PrizesAndRanks::class.java).setup().get().also { idle(500) }
        // Both not-available notices show, while the ranks card and the prize progress bar are
        // hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.ll_prizes_not_available, R.id.ll_ranks_not_available, R.id.cv_ranks, R.id.pb_prizes).map { vis(a, it) })
        assertEquals(0, a.findViewById<ViewPager>(R.id.cvp).adapter!!.count)
        assertEquals(0, a.findViewById<RecyclerView>(R.id.rv_ranks).adapter!!.itemCount)
    }
}
