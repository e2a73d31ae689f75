/*
 * Robolectric tests of the Profile screen. profile seeds a contest and a player with a mixed-case
 * name, applies field overrides, runs the splash, and builds Profile with no intent. server writes
 * fields of the app_data/data document, click and menu trigger views or popup menu items and wait,
 * and popup reads Robolectric's latest popup window. Tests compare what Profile shows with the
 * player's document and the FirebaseAuth user. They also trace how the refresh button applies a
 * new day or a new contest from app_data, including worked counts of points, chances and contests
 * played.
 */
package com.soltador.taash

import android.app.Activity
import android.view.View
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.activities.GameMenuActivity
import com.soltador.taash.activities.LaunchActivity
import com.soltador.taash.activities.Login
import com.soltador.taash.activities.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before fun reset() = TestSupport.resetServer()

    /**
     * Set by profile. Tests read the player's document through it.
     */
    private lateinit var uid: String
    /**
     * The seeded contest data. The avatar test reads its avatars list.
     */
    private lateinit var contest: Map<String, Any>

    /** The player after the splash has saved the contest and the player's document. */
    private fun profile(email: String, phone: String, vararg user: Pair<String, Any?>): Activity {
        contest = TestSupport.seedContest()
        // showsPlayer expects this mixed-case name back as Asha Rao, and the mixed-case email back
        // in lower case.
        val u = TestSupport.player(email, phone, "aSHA rAO")
        TestSupport.seedUser(u, contest, *user)
        uid = u.uid
        // The returned intent is ignored and Profile is built on its own, so only what the splash
        // stored carries over.
        TestSupport.runSplash()
        return Robolectric.buildActivity(Profile::class.java).setup().get().also { idle(500) }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun server(vararg f: Pair<String, Any>) {
        // Updates only the listed fields of app_data/data, then idles so that open screens can see
        // them.
        TestSupport.db.collection("app_data").document("data").update(mapOf(*f)); idle()
    }
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle(1000) }
    private fun menu(a: Activity, opener: Int, item: Int) {
        a.findViewById<View>(opener).performClick()
        // Takes the latest popup menu and calls its listener directly with the item, without
        // clicking through the menu's UI.
        val m: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(m).onMenuItemClickListener.onMenuItemClick(m.menu.findItem(item)); idle(500)
    }
    /**
     * A getter, so each read returns the latest popup window, not the one from the first access.
     */
    private val popup get() = shadowOf(TestSupport.app).latestPopupWindow
    /**
     * Unlike the toast helpers in the other tests, this throws when no toast was shown.
     */
    private fun toast() = (ShadowToast.getLatestToast().view as TextView).text.toString()

    @Test fun showsPlayer() {
        val a = profile("T3.Asha.Rao@Example.com", "+917003310001", "points" to 42L, "daily_chances" to 3L)
        assertEquals("Asha Rao", text(a, R.id.tv_user_name_profile))
        assertEquals("t3.asha.rao@example.com", text(a, R.id.tv_user_email))
        assertEquals("42", text(a, R.id.tv_user_points))
        assertEquals("3", text(a, R.id.tv_daily_chances))
    }

    @Test fun refreshAppliesNewDay() {
        val a = profile("t3.day@example.com", "+917003310002", "daily_chances" to 1L, "points" to 8L)
        val today = Timestamp(Date())
        // A date_and_time of now with daily_chances 7 must copy 7 and that timestamp into the
        // player's document, keep points at 8, and leave a popup showing.
        server("date_and_time" to today, "daily_chances" to 7L)
        click(a, R.id.iv_profile_refresh)
        val doc = TestSupport.userDoc(uid)
        assertEquals(7L, doc["daily_chances"]); assertEquals(today, doc["chances_updation_time"]); assertEquals(8L, doc["points"])
        assertEquals("7", text(a, R.id.tv_daily_chances))
        assertEquals(true, popup.isShowing)
    }

    @Test fun refreshBranchesNewContestBothAndNone() {
        val a = profile("t3.rules@example.com", "+917003310003", "points" to 25L, "daily_chances" to 2L)
        // With a contest start one second ago, points go from 25 to 0, daily_chances stays at 2
        // and lifetime_participated reads 2.
        server("contest_start_time" to Timestamp(Date(System.currentTimeMillis() - 1000)))
        click(a, R.id.iv_profile_refresh)
        var doc = TestSupport.userDoc(uid)
        assertEquals(listOf(0L, 2L, 2L), listOf(doc["points"], doc["daily_chances"], doc["lifetime_participated"]))
        assertEquals("0", text(a, R.id.tv_user_points)); assertEquals("2", text(a, R.id.tv_daily_chances))

        // The second pass starts from points 9 and chances 1 with both a new contest start and a
        // new date. Refresh then gives points 0, chances 5 and lifetime_participated 3, so both
        // changes apply in one refresh.
        TestSupport.db.collection("all_users").document(uid).update(mapOf("points" to 9L, "daily_chances" to 1L)); idle()
        server("contest_start_time" to Timestamp(Date()), "date_and_time" to Timestamp(Date()))
        click(a, R.id.iv_profile_refresh)
        doc = TestSupport.userDoc(uid)
        assertEquals(listOf(0L, 5L, 3L), listOf(doc["points"], doc["daily_chances"], doc["lifetime_participated"]))
        assertEquals("0", text(a, R.id.tv_user_points)); assertEquals("5", text(a, R.id.tv_daily_chances))

        // A third refresh with nothing new only shows the chances_updated toast and leaves
        // lifetime_participated at 3.
        click(a, R.id.iv_profile_refresh)
        assertEquals(a.getString(R.string.chances_updated), toast())
        assertEquals(3L, TestSupport.userDoc(uid)["lifetime_participated"])
    }

    /** Opens the avatar picker from the menu and picks the avatar that is not selected; returns the picker. */
    private fun pickOtherAvatar(a: Activity): PopupWindow {
        menu(a, R.id.iv_more_profile, R.id.change_avatar)
        val picker = popup
        val rv = picker.contentView.findViewById<RecyclerView>(R.id.rv_avatar)
        // The picker must list exactly two avatars. The unselected one is the only child whose
        // fl_avatar is gone.
        assertEquals(2, rv.adapter!!.itemCount)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .single { it.findViewById<View>(R.id.fl_avatar).visibility == View.GONE }.performClick()
        idle(500)
        return picker
    }

    @Test fun avatarPickUpdatesPhoto() {
        val a = profile("t3.avatar@example.com", "+917003310004")
        val picker = pickOtherAvatar(a)
        // The first seeded avatar is the one picked, so it becomes both the photo in the document
        // and the auth user's photo URL.
        val picture = (contest["avatars"] as List<*>)[0]
        assertEquals(picture, TestSupport.userDoc(uid)["photo"])
        assertEquals(picture, FirebaseAuth.getInstance().currentUser!!.photoUrl.toString())
        assertFalse(picker.isShowing)
        assertEquals(a.getString(R.string.avatar_updated), toast())
    }

    @Test fun signOutAsksThenSignsOut() {
        val a = profile("t3.out@example.com", "+917003310005")
        // Drains every intent started so far, so the later read sees only the one that sign-out
        // starts.
        while (shadowOf(a).nextStartedActivity != null) Unit
        menu(a, R.id.iv_profile_pic_big, R.id.sign_out)
        // No closes the confirmation popup and keeps the same user signed in.
        popup.contentView.findViewById<View>(R.id.no).performClick(); idle(200)
        assertFalse(popup.isShowing)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        menu(a, R.id.iv_profile_pic_big, R.id.sign_out)
        // Yes signs the user out and restarts at LaunchActivity.
        popup.contentView.findViewById<View>(R.id.yes).performClick(); idle(200)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LaunchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun guestMenuOpensAfterAvatarChangeAndSignOut() {
        val a = profile("t3.guest@example.com", "+917003310006")
        pickOtherAvatar(a)
        menu(a, R.id.iv_profile_pic_big, R.id.sign_out)
        popup.contentView.findViewById<View>(R.id.yes).performClick(); idle(200)
        // After sign-out the splash leads to Login, whose guest link opens the menu. The menu's
        // name field must then read sign_in.
        val login = Robolectric.buildActivity(Login::class.java, TestSupport.runSplash()).setup().get()
        login.findViewById<View>(R.id.tv_continue_without_signing_in).performClick()
        val m = Robolectric.buildActivity(GameMenuActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        idle(500)
        assertEquals(m.getString(R.string.sign_in), m.findViewById<TextView>(R.id.tv_user_name).text.toString())
    }
}
