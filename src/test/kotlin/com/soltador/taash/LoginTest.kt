/*
 * Robolectric tests of the Login screen. Before each test the server is reset, a language is
 * chosen and a contest is seeded, then Login is built from the intent that the splash run returns.
 * The Google button is driven through pick: it clicks the button, answers the launched request
 * with a chosen result intent, and returns whatever Login starts next, so a null return means no
 * restart. Tests then check the FirebaseAuth user, the stored uid preference and the latest toast,
 * or click the guest link and the spans in the terms text and read the intents they start.
 */
package com.soltador.taash

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.soltador.taash.TestSupport.app
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.activities.GameMenuActivity
import com.soltador.taash.activities.LaunchActivity
import com.soltador.taash.activities.Login
import com.soltador.taash.activities.WebViewActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Rebuilt by open before every test, so nothing carries over between tests through this field.
     */
    private lateinit var login: Login

    @Before fun open() {
        TestSupport.resetServer(); TestSupport.languageChosen(); TestSupport.seedContest()
        // The splash intent is passed in so that Login starts as the splash would start it. setup
        // drives the activity through create, start and resume.
        login = Robolectric.buildActivity(Login::class.java, TestSupport.runSplash()).setup().get()
    }

    /**
     * Null when no toast was shown. The safe calls stop a missing toast from throwing, so tests
     * can compare the result with the expected string directly.
     */
    private fun toast() = (ShadowToast.getLatestToast()?.view as TextView?)?.text?.toString()
    private fun pick(answer: Intent?): Intent? {
        login.findViewById<View>(R.id.bt_google_login).performClick()
        // pick returns null either when the click launched no request for a result or when Login
        // starts nothing after handling the result.
        val asked = shadowOf(login).nextStartedActivityForResult ?: return null
        // Clearing the queue means the final nextStartedActivity read sees only what Login starts
        // after the result, not the sign-in request itself.
        shadowOf(login).clearNextStartedActivities()
        // The result code is always RESULT_OK and the caller's intent is the data, so whether
        // sign-in succeeds depends only on the extras in that intent.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, answer)
        // Idles so that the work the result triggers can complete before the started activity is
        // read.
        idle(300)
        return shadowOf(login).nextStartedActivity
    }

    @Test fun pickedAccountSignsInAndRestarts() {
        // The email and display_name extras make this pick succeed. The failure test passes an
        // intent with no extras.
        val restart = pick(Intent().putExtra("email", "picked@example.com").putExtra("display_name", "Picked One"))
        assertEquals(LaunchActivity::class.java.name, restart!!.component!!.className)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("picked@example.com", user.email)
        // The new user's uid must also be stored under the uid preference key.
        assertEquals(user.uid, TestSupport.prefs.getString("uid"))
        assertEquals(login.getString(R.string.successfully_signed_in), toast())
    }

    @Test fun failedPickOrOfflineDoesNotSignIn() {
        // An empty result intent produces no restart and the failed_sign_in toast.
        assertNull(pick(Intent()))
        assertEquals(login.getString(R.string.failed_sign_in), toast())
        // A result for another request (not the sign-in one) leaves no loading dialog up.
        shadowOf(login).callOnActivityResult(7, Activity.RESULT_OK, null); idle(300)
        // getLatestDialog must be non-null at this point, so this line relies on an earlier dialog
        // having been shown in this test.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A null active network makes the device look offline. The next pick then stops with the
        // check_internet toast even though it carries a valid email.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertNull(pick(Intent().putExtra("email", "offline@example.com")))
        assertEquals(login.getString(R.string.check_internet), toast())
        // No user is signed in after either pick.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test fun continueWithoutSigningInOpensMenu() {
        login.findViewById<View>(R.id.tv_continue_without_signing_in).performClick()
        // Login finishes itself as well as starting GameMenuActivity.
        assertTrue(login.isFinishing)
        assertEquals(GameMenuActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test fun termsAndPrivacyLinksOpenWebPages() {
        val tv = login.findViewById<TextView>(R.id.tv_privacy_policies)
        val text = tv.text as Spanned
        // Sorting by start offset makes the first opened page the terms link and the second the
        // privacy link, whatever order getSpans returns them in.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        // The started intent is read right after each onClick, so each span is paired with exactly
        // the intent it started.
        val opened = spans.map { it.onClick(tv); shadowOf(login).nextStartedActivity }
        assertEquals(listOf(WebViewActivity::class.java.name, WebViewActivity::class.java.name), opened.map { it.component!!.className })
        assertEquals(listOf("https://studio.example/terms-and-conditions", "https://studio.example/privacy-policy"),
            opened.map { it.getStringExtra("url") })
        // The titles passed to the pages are the first_match and last_match strings, in span
        // order.
        assertEquals(listOf(login.getString(R.string.first_match), login.getString(R.string.last_match)), opened.map { it.getStringExtra("title") })
    }
}
