/*
 * Robolectric tests of the PhoneVerification screen. Before each test the server is reset, a
 * language is chosen and a contest is seeded. open signs in the given email and builds the screen
 * from the splash intent. enter types into a field and presses the same cb_send_otp button, which
 * submits a number while the number field shows and a code while the code field shows. The code to
 * type comes from TestSupport.lastCode, and codes() counts log entries under
 * PhoneAuthProvider.LOG_TAG, so a test can tell whether a send produced a code.
 */
package com.soltador.taash

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.soltador.taash.TestSupport.idle
import com.soltador.taash.activities.LaunchActivity
import com.soltador.taash.activities.PhoneVerification
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneVerificationTest {
    @Before fun reset() { TestSupport.resetServer(); TestSupport.languageChosen(); TestSupport.seedContest() }

    private fun open(email: String): PhoneVerification {
        // Signing in before the splash runs gives the screen a current user, whose phoneNumber the
        // tests check.
        TestSupport.signIn(email)
        return Robolectric.buildActivity(PhoneVerification::class.java, TestSupport.runSplash()).setup().get()
    }
    private fun PhoneVerification.enter(id: Int, text: String) {
        findViewById<EditText>(id).setText(text)
        // The same button submits both the number and the code, depending on which field is
        // visible.
        findViewById<View>(R.id.cb_send_otp).performClick()
        idle(300)
    }
    private fun toast() = (ShadowToast.getLatestToast()?.view as TextView?)?.text?.toString()
    /**
     * Compared before and after a send to assert that a short number sends nothing.
     */
    private fun codes() = ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG).size

    @Test fun rightCodeLinksNumberAndRestarts() {
        val a = open("verify@example.com")
        // Ten digits are typed without a prefix, and the linked number is expected to be +91
        // followed by those digits.
        a.enter(R.id.et_mobile_number, "9876500201")
        // After a send the number field hides and the code field and the verify_code heading show.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.et_otp).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.et_mobile_number).visibility)
        assertEquals(a.getString(R.string.verify_code), a.findViewById<TextView>(R.id.tv_otp).text.toString())
        a.enter(R.id.et_otp, TestSupport.lastCode())
        assertEquals("+919876500201", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        assertEquals(a.getString(R.string.mobile_number_verified), toast())
        assertEquals(LaunchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun wrongCodeIsRefusedAndChangeLinkResets() {
        val a = open("wrongcode@example.com")
        a.enter(R.id.et_mobile_number, "9876500202")
        val code = TestSupport.lastCode()
        // Picks a six-digit code that is guaranteed to differ from the real one.
        a.enter(R.id.et_otp, if (code == "000000") "000001" else "000000")
        assertEquals(a.getString(R.string.invalid_code), toast())
        // A wrong code leaves the phone unlinked, clears the code field and starts nothing.
        assertNull(FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        assertEquals("", a.findViewById<EditText>(R.id.et_otp).text.toString())
        assertNull(shadowOf(a).nextStartedActivity)
        val link = a.findViewById<TextView>(R.id.tv_change_mobile_number)
        val text = link.text as Spanned
        // The change-number text must hold exactly one clickable span. Clicking it switches back
        // to number entry.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(link)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.et_mobile_number).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.et_otp).visibility)
    }

    @Test fun shortNumberSendsNothingAndTakenNumberIsRefused() {
        TestSupport.signIn("holder@example.com")
        // The number is linked to another account first. The test expects that link to still hold
        // after the resetServer call below.
        TestSupport.linkPhone("+919876500203")
        TestSupport.resetServer(); TestSupport.seedContest()
        val a = open("second@example.com")
        val sent = codes()
        // Nine digits, one fewer than the ten used elsewhere, so no code is sent and the code
        // field stays hidden.
        a.enter(R.id.et_mobile_number, "987650020")
        assertEquals(sent, codes())
        assertEquals(View.GONE, a.findViewById<View>(R.id.et_otp).visibility)
        a.enter(R.id.et_mobile_number, "9876500203")
        // The right code for a number held by another account gives phone_number_already_used and
        // links nothing.
        a.enter(R.id.et_otp, TestSupport.lastCode())
        assertEquals(a.getString(R.string.phone_number_already_used), toast())
        assertNull(FirebaseAuth.getInstance().currentUser!!.phoneNumber)
    }
}
