/*
 * Drives LaunchActivity, the splash, through its branches against a seeded contest. It checks
 * where the splash sends signed-out, phoneless, new, blocked and outdated players, what it writes
 * to the player's document and to preferences, and how it behaves offline or during maintenance.
 * Every test resets the server and marks a language as chosen, so the splash skips the language
 * screen. launch idles the looper for two seconds so the splash's server reads finish.
 */
package com.soltador.taash

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import com.google.firebase.Timestamp
import com.soltador.taash.TestSupport.app
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.TestSupport.prefs
import com.soltador.taash.activities.GameMenuActivity
import com.soltador.taash.activities.LaunchActivity
import com.soltador.taash.activities.Login
import com.soltador.taash.activities.PhoneVerification
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun reset() { TestSupport.resetServer(); TestSupport.languageChosen() }

    /**
     * An intent may be passed in to replay the restart that the splash starts for itself.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get().also { idle(2000) }
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Returns null when the screen has no view with that id.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)?.text?.toString()
    /**
     * A null active network makes NetworkChecker report no connection; the connected Wi-Fi info
     * makes it report one.
     */
    private fun online(on: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    /**
     * The contest is saved to preferences even for a signed-out player. cards_number is kept as 8,
     * although the game deals 6 for any value outside 3 to 6, and contest_end_time is stored as
     * epoch milliseconds.
     */
    @Test fun signedOutGoesToLoginWithContestSaved() {
        val contest = TestSupport.seedContest("cards_number" to 8L)
        val a = launch()
        assertEquals(Login::class.java.name, next(a).component!!.className)
        assertEquals(8, prefs.getInt("cards_number"))
        assertEquals((contest["contest_end_time"] as Timestamp).toDate().time, prefs.getLong("contest_end_time"))
    }

    /**
     * A signed-in account with no linked phone is sent to PhoneVerification.
     */
    @Test fun signedInWithoutPhoneGoesToPhoneVerification() {
        TestSupport.seedContest()
        TestSupport.signIn("nophone@example.com")
        assertEquals(PhoneVerification::class.java.name, next(launch()).component!!.className)
    }

    /**
     * A player without a document gets one with 5 daily chances, 3 video chances, 4 scratch cards
     * and 0 points. It is tied to the contest by its start time and to the chance day by
     * date_and_time. The splash then restarts itself, and the second run reaches the menu without
     * setting either reset flag.
     */
    @Test fun newPlayerGetsDocumentThenReachesMenu() {
        val contest = TestSupport.seedContest()
        val user = TestSupport.signIn("new@example.com")
        TestSupport.linkPhone("+919876500101")
        val restart = next(launch())
        assertEquals(LaunchActivity::class.java.name, restart.component!!.className)
        val doc = TestSupport.userDoc(user.uid)
        assertEquals(5L, doc["daily_chances"]); assertEquals(3L, doc["daily_video_chances"])
        assertEquals(4L, doc["scratch_cards_left"]); assertEquals(0L, doc["points"])
        assertEquals(contest["contest_start_time"], doc["current_contest"])
        assertEquals(contest["date_and_time"], doc["chances_updation_time"])
        assertEquals(GameMenuActivity::class.java.name, next(launch(restart)).component!!.className)
        assertFalse(prefs.getBoolean("chances_updated") || prefs.getBoolean("points_reset"))
    }

    /**
     * With is_server_ok false, the splash stays put, shows the maintenance snackbar and creates no
     * document.
     */
    @Test fun newPlayerWhileServerDownGetsNoDocument() {
        TestSupport.seedContest("is_server_ok" to false)
        val user = TestSupport.signIn("down@example.com")
        TestSupport.linkPhone("+919876500102")
        val a = launch()
        assertNull(next(a))
        assertEquals(a.getString(R.string.server_under_maintenance), text(a, com.google.android.material.R.id.snackbar_text))
        assertNull(TestSupport.userDoc(user.uid)["points"])
    }

    /**
     * An app_version above the installed one shows the update card, whose button opens the store
     * page of this package. The player ends up signed out.
     */
    @Test fun newerVersionShowsUpdateCard() {
        TestSupport.seedContest("app_version" to 2L)
        TestSupport.signIn("old@example.com")
        val a = launch()
        assertNull(next(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_new_version_available).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cv_update).visibility)
        a.findViewById<View>(R.id.tv_update).performClick()
        assertEquals("market://details?id=${a.packageName}", next(a).dataString)
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().currentUser)
    }

    /**
     * A disabled account reuses the version card's views to show the blocked text and a close
     * button, and the button finishes the splash.
     */
    @Test fun blockedAccountShowsMessageAndCloses() {
        val contest = TestSupport.seedContest()
        val user = TestSupport.signIn("blocked@example.com")
        TestSupport.linkPhone("+919876500103")
        TestSupport.seedUser(user, contest, "is_disabled" to true)
        val a = launch()
        assertNull(next(a))
        assertEquals(a.getString(R.string.account_blocked), text(a, R.id.tv_new_version_available))
        assertEquals(a.getString(R.string.close), text(a, R.id.tv_update))
        a.findViewById<View>(R.id.tv_update).performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * Seeds the same played document under stale stamps that are three days old. A stale chance
     * day resets daily chances, video chances and scratch cards to 5, 3 and 4, and keeps the
     * points. A stale contest zeroes points, matches and losses and raises lifetime_participated
     * from 3 to 4, while the daily fields stay. Both stamps together do both. chances_updated is
     * set only in the day-only case; points_reset is set whenever the contest changed.
     */
    @Test fun newDayNewContestOrBothResetTheirFields() {
        val contest = TestSupport.seedContest()
        val user = TestSupport.signIn("branches@example.com")
        TestSupport.linkPhone("+919876500104")
        val old = Timestamp(Date(System.currentTimeMillis() - 3 * ContestSeed.DAY))
        val played = arrayOf<Pair<String, Any?>>("daily_chances" to 1L, "daily_video_chances" to 0L, "scratch_cards_left" to 0L,
            "points" to 40L, "matches_played" to 7L, "losses_match" to 2L, "lifetime_participated" to 3L)
        fun run(vararg stale: Pair<String, Any?>): Map<String, Any?> {
            // Both flags are cleared before each run so that each branch's flags are seen on their
            // own.
            prefs.putBoolean("chances_updated", false); prefs.putBoolean("points_reset", false)
            TestSupport.seedUser(user, contest, *played, *stale)
            assertEquals(GameMenuActivity::class.java.name, next(launch()).component!!.className)
            return TestSupport.userDoc(user.uid)
        }
        val day = run("chances_updation_time" to old)
        assertEquals(listOf(5L, 3L, 4L, 40L, 7L, 3L, contest["date_and_time"]), listOf(day["daily_chances"], day["daily_video_chances"],
            day["scratch_cards_left"], day["points"], day["matches_played"], day["lifetime_participated"], day["chances_updation_time"]))
        assertTrue(prefs.getBoolean("chances_updated")); assertFalse(prefs.getBoolean("points_reset"))
        val cont = run("current_contest" to old)
        assertEquals(listOf(1L, 0L, 0L, 0L, 0L, 4L, contest["contest_start_time"]), listOf(cont["daily_chances"], cont["scratch_cards_left"],
            cont["points"], cont["matches_played"], cont["losses_match"], cont["lifetime_participated"], cont["current_contest"]))
        assertTrue(prefs.getBoolean("points_reset")); assertFalse(prefs.getBoolean("chances_updated"))
        val both = run("chances_updation_time" to old, "current_contest" to old)
        assertEquals(listOf(5L, 3L, 4L, 0L, 0L, 0L, 4L, contest["contest_start_time"], contest["date_and_time"]), listOf(both["daily_chances"],
            both["daily_video_chances"], both["scratch_cards_left"], both["points"], both["matches_played"], both["losses_match"],
            both["lifetime_participated"], both["current_contest"], both["chances_updation_time"]))
        assertTrue(prefs.getBoolean("points_reset")); assertFalse(prefs.getBoolean("chances_updated"))
    }

    /**
     * Offline, the splash shows a retry snackbar instead of moving on. Once the network is back,
     * retry continues to Login.
     */
    @Test fun offlineSplashOffersRetryThatContinuesOnline() {
        TestSupport.seedContest()
        online(false)
        val a = launch()
        assertNull(next(a))
        assertEquals(a.getString(R.string.check_internet), text(a, com.google.android.material.R.id.snackbar_text))
        online(true)
        a.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle(500)
        assertEquals(Login::class.java.name, next(a).component!!.className)
    }

    /**
     * Pressing play while offline opens the no-internet popup. Retry keeps it open until the
     * network is back, then closes it without starting a screen.
     */
    @Test fun noInternetPopupOnPlayClosesOnRetryOnceOnline() {
        val contest = TestSupport.seedContest()
        val user = TestSupport.signIn("offline@example.com")
        TestSupport.linkPhone("+919876500105")
        TestSupport.seedUser(user, contest)
        val menu = Robolectric.buildActivity(GameMenuActivity::class.java, next(launch())).setup().get()
        idle(500)
        online(false)
        menu.findViewById<View>(R.id.tv_play).performClick()
        idle(500)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals(menu.getString(R.string.no_internet), (popup.contentView.findViewById<TextView>(R.id.tv_lottie_preview)).text.toString())
        val retry = popup.contentView.findViewById<View>(R.id.tv_yes)
        retry.performClick(); idle(200)
        assertTrue(popup.isShowing)
        online(true)
        retry.performClick(); idle(200)
        assertFalse(popup.isShowing)
        assertNull(shadowOf(menu).nextStartedActivity)
    }
}
